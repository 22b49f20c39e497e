/*
 * Shows a dialog listing hazard templates (Hazard rows whose is_prototype column is true), lets
 * the user narrow the list by typing words, and reports the chosen template's uuid to the hosting
 * activity or parent fragment. The list is backed by a raw database cursor from queryTemplates.
 * That cursor is rebuilt in onResume and on every text change, and held in templatesCursor until
 * onDestroy closes it. HazardTemplateLoader separately loads the same templates on a background
 * thread; its result only decides whether the progress bar in the empty view is hidden or replaced
 * by an error text. Clicking a row requeries that template by id before notifying and dismissing.
 */
package com.drabelia.android.ui.osh;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.HazardDao;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.ui.adapter.HazardTemplateListAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import java.sql.SQLException;
import java.util.List;

public class SelectHazardTemplateDialogFragment extends VworkDialogFragment implements LoaderManager.LoaderCallbacks<List<Hazard>> {

    private TemplateSelectionListener listener;
    /**
     * The cursor currently handed to the list adapter; replaced in onResume and by
     * RefilterTextWatcher, and closed in onDestroy.
     */
    private Cursor templatesCursor;

    /**
     * Callback for the selected template; the click handler looks for it on the activity first,
     * then on the parent fragment.
     */
    public interface TemplateSelectionListener {
        public void onTemplateSelected(String hazardUUID);
    }

    @BindView(R.id.select_template_list)
    ListView list;

    @BindView(R.id.select_template_empty_view)
    ViewGroup empty;

    @BindView(R.id.template_search_dialog)
    TextView filterTextView;

    @BindView(R.id.select_template_empty_view_progress)
    ProgressBar progress;

    @BindView(R.id.select_template_empty_view_text)
    TextView text;

    /**
     * Attaches an empty arguments Bundle so getArguments() is non-null when onResume passes it to
     * initLoader.
     */
    public static SelectHazardTemplateDialogFragment newInstance() {
        SelectHazardTemplateDialogFragment instance = new SelectHazardTemplateDialogFragment();
        instance.setArguments(new Bundle());
        return instance;
    }

    public void setListener(TemplateSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the title on the dialog built by the superclass.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.setTitle(getString(R.string.title_select_hazard_type));
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here, so list, filterTextView and the other bound fields are null until
        // onCreateView has run.
        View generatedView = inflater.inflate(R.layout.fragment_select_template, container, false);
        ButterKnife.bind(this, generatedView);

        // The watcher requeries on each keystroke, but it works through the list's adapter, which
        // is only installed in onResume, so text changes before that are ignored.
        filterTextView.addTextChangedListener(new SelectHazardTemplateDialogFragment.RefilterTextWatcher(list));

        list.setEmptyView(empty);
        // The progress bar sits inside the empty view, so it is seen only while the list has no
        // rows; onLoadFinished hides it.
        progress.setVisibility(View.VISIBLE);

        return generatedView;
    }

    @OnClick(R.id.select_template_cancel)
    public void cancelClicked() {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Keep the old cursor so it is closed only after the new adapter replaces it; closing
            // it first would leave the list reading from a closed cursor.
            Cursor previousCursor = templatesCursor;
            // Reapplies any filter text already typed, e.g. on returning to the dialog, so the
            // list matches the search box.
            if (filterTextView != null) {
                templatesCursor = queryTemplates(filterTextView.getText().toString());
            } else {
                templatesCursor = queryTemplates("");
            }

            HazardTemplateListAdapter hazardTemplateListAdapter = new HazardTemplateListAdapter(getActivity(), templatesCursor, null);
            list.setAdapter(hazardTemplateListAdapter);
            if (previousCursor != null) {
                previousCursor.close();
            }
            // The id given here is the adapter's row id for the clicked position, which the query
            // below matches against the _id column.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        HazardDao hazardDao = (HazardDao) Daos.getStringId(Hazard.class);
                        QueryBuilder<Hazard, String> builder = hazardDao.queryBuilder();
                        // Both conditions must hold, so an id that does not belong to a template
                        // yields an empty result and the dialog just closes.
                        Where<Hazard, String> where = builder.where();
                        where.and(
                                where.eq("is_prototype", true),
                                where.eq("_id", id));

                        List<Hazard> templates = hazardDao.query(builder.prepare());
                        Hazard template = templates.isEmpty() ? null : templates.get(0);
                        if (template != null) {
                            // If neither the activity nor the parent fragment implements the
                            // listener, nothing is notified but the dialog still closes.
                            if (getActivity() instanceof TemplateSelectionListener) {
                                ((TemplateSelectionListener) getActivity()).onTemplateSelected(template.uuid);
                            } else if (getParentFragment() instanceof TemplateSelectionListener) {
                                ((TemplateSelectionListener) getParentFragment()).onTemplateSelected(template.uuid);
                            }
                            // The dialog closes after notifying, whether or not a listener was
                            // found.
                            dismiss();

                        } else {
                            getDialog().dismiss();
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                        getDialog().dismiss();
                    }

                }
            });

            // Passes the current filter text to the adapter as well.
            if (filterTextView != null) {
                hazardTemplateListAdapter.setFilterText(filterTextView.getText());
            }
        } catch (SQLException e) {
            // A failed query closes the dialog; the state-loss variant avoids an exception if
            // instance state has already been saved.
            dismissAllowingStateLoss();
        }

        // AsyncTaskLoader does not start loading on its own, so forceLoad is needed for
        // loadInBackground to run; initLoader reuses loader 0 if it exists, and this runs again on
        // every resume.
        getLoaderManager().initLoader(0, getArguments(), this).forceLoad();

    }

    @Override
    public void onDestroy() {
        // Releases the last cursor handed to the adapter; nulling the field keeps it from being
        // closed twice.
        if (templatesCursor != null) {
            templatesCursor.close();
            templatesCursor = null;
        }
        super.onDestroy();
    }

    @Override
    public Loader<List<Hazard>> onCreateLoader(int id, Bundle args) {
        return new HazardTemplateLoader(getActivity());
    }

    /**
     * A null list means loadInBackground caught an SQLException, so the empty view shows an error
     * text instead of the spinner; any non-null list, even an empty one, just hides the spinner.
     */
    @Override
    public void onLoadFinished(Loader<List<Hazard>> loader, List<Hazard> data) {
        if (data == null) {
            text.setText(R.string.select_template_error);
            progress.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Loads every template sorted by description; as a static nested class it keeps no reference
     * to the fragment.
     */
    public static class HazardTemplateLoader extends AsyncTaskLoader<List<Hazard>>{


        public HazardTemplateLoader(Context context){
            super(context);
        }

        @Override
        public List<Hazard> loadInBackground() {

            try {
                HazardDao hazardDao = (HazardDao) Daos.getStringId(Hazard.class);
                QueryBuilder<Hazard, String> builder = hazardDao.queryBuilder();
                builder.where().eq("is_prototype", true);
                // COLLATE NOCASE is SQLite's case-insensitive collation, so "apple" sorts before
                // "Bench".
                builder.orderByRaw("description COLLATE NOCASE");
                PreparedQuery<Hazard> query = builder.prepare();
                return hazardDao.query(query);
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
            // Reached only when the query threw.
            return null;
        }
    }

    /**
     * Returns a cursor over templates whose description contains every word of the filter, sorted
     * case-insensitively. A null or empty filter returns all templates. The caller owns the
     * cursor.
     */
    public Cursor queryTemplates(String filter) throws SQLException {

        HazardDao hazardDao = (HazardDao) Daos.getStringId(Hazard.class);
        QueryBuilder<Hazard, String> builder = hazardDao.queryBuilder();

        Where<Hazard, String> where = builder.where();

        if (filter != null && filter.length() > 0) {
            // Every space-separated word of the filter must be matched; empty parts are skipped
            String[] parts = TextUtils.split(filter, " ");
            // Starts at 1 to count the is_prototype clause. Example: filter "fire  exit" splits
            // into "fire", "", "exit"; the empty part is skipped, clauses ends at 3, and and(3)
            // joins is_prototype = true with description LIKE %fire% and LIKE %exit%.
            int clauses = 1;
            where.eq("is_prototype", true);
            for (String s : parts) {
                if (s.length() > 0) {
                    where.like("description", "%" + s + "%");
                    clauses++;
                }
            }

            where.and(clauses);
        } else {
            where.eq("is_prototype", true);
        }

        builder.orderByRaw("description COLLATE NOCASE");
        builder.distinct();

        // Unwraps the Android cursor behind ORMLite's iterator so the list adapter can take it
        // directly.
        CloseableIterator<Hazard> templateIterator = hazardDao.iterator(builder.prepare());
        AndroidDatabaseResults results = (AndroidDatabaseResults) templateIterator.getRawResults();
        return results.getRawCursor();
    }

    /**
     * A non-static inner class, so it can replace the fragment's templatesCursor; it filters
     * whatever adapter the target list holds at the moment of each change.
     */
    public class RefilterTextWatcher implements TextWatcher {

        private final ListView target;

        public RefilterTextWatcher(ListView listview) {
            this.target = listview;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // With no list or no adapter yet, the change is ignored.
            if (target != null) {
                if (target.getAdapter() != null) {
                    HazardTemplateListAdapter adapter = (HazardTemplateListAdapter) target.getAdapter();
                    if (adapter != null) {
                        adapter.setFilterText(s);
                        try {
                            // The new cursor becomes templatesCursor and is passed to the adapter
                            // through changeCursor.
                            templatesCursor = queryTemplates(String.valueOf(s));
                            adapter.changeCursor(templatesCursor);
                        } catch (SQLException e) {
                            // On failure the adapter keeps its previous cursor even though its
                            // filter text has already been updated.
                            e.printStackTrace();
                        }
                    }
                }
            }

        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }


        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
