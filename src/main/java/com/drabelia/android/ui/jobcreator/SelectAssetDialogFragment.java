/*
 * Shows a searchable list of assets from the local database and passes the chosen asset's id to
 * the job editor. Each resume and each change to the search text runs queryAssets. That method
 * builds an ORMLite query from the typed words and the optional customer and group limits, and
 * returns a raw cursor for the AssetListAdapter; onPause closes that cursor. A tap loads the Asset
 * by the row id and hands its _id to the editor fragment tagged edit_job_fragment, or else to the
 * parent fragment, and then dismisses the dialog.
 */
package com.drabelia.android.ui.jobcreator;

import android.app.Dialog;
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
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.AssetDao;
import com.drabelia.android.model.Asset;
import com.drabelia.android.ui.adapter.AssetListAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import java.sql.SQLException;
import java.util.ArrayList;

public class SelectAssetDialogFragment extends VworkDialogFragment {


    /**
     * Gives the fragment an empty arguments bundle.
     */
    public static SelectAssetDialogFragment getInstance() {
        SelectAssetDialogFragment f = new SelectAssetDialogFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @BindView(R.id.asset_search_dialog)
    TextView filterTextView;

    @BindView(R.id.select_asset_list)
    ListView list;

    private Cursor assetsCursor;

    public interface AssetSelectionListener {
        public void onAssetSelected(long assetId);
    }

    private AssetSelectionListener listener;

    public void setListener(AssetSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * When set, only assets whose group_ids value is in this list are shown; null means there is
     * no group limit.
     */
    private ArrayList<Long> groupIds;
    public void setGroupIds(ArrayList<Long> groupIds) {
        this.groupIds = groupIds;
    }

    /**
     * When set, assets of this customer and assets with no customer are shown; null means any
     * customer.
     */
    private Number customerId;
    public void setCustomerId(Number id) {
        this.customerId = id;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setTitle(getString(R.string.title_select_asset));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_asset, container, false);
        ButterKnife.bind(this, v);

        // The watcher re-queries on every keystroke and swaps the adapter's cursor.
        filterTextView.addTextChangedListener(new RefilterTextWatcher(list));

        return v;
    }

    @OnClick(R.id.select_asset_cancel)
    public void cancelClicked() {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the cursor closed in onPause, using any text already in the search box so the
        // list still matches it after returning.
        try {
            if( filterTextView != null ) {
                assetsCursor = queryAssets(filterTextView.getText().toString());
            }
            else {
                assetsCursor = queryAssets("");
            }
            AssetListAdapter adapter = new AssetListAdapter(getActivity(), assetsCursor, null);
            list.setAdapter(adapter);
            if( filterTextView != null ) {
                adapter.setFilterText(filterTextView.getText());
            }

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The list's item id is looked up as the Asset's primary key.
                        Asset asset = Daos.get(Asset.class).queryForId(id);
                        selectAsset(asset);
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                        getDialog().dismiss();
                    }
                }
            });
        }
        catch (SQLException e) {
            // Without a cursor nothing can be listed, so the dialog closes;
            // dismissAllowingStateLoss closes it even if the activity state was already saved.
            dismissAllowingStateLoss();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // This closes the current cursor. onResume opens a new one when the dialog returns.
        if( assetsCursor != null && !assetsCursor.isClosed() ) {
            assetsCursor.close();
        }
    }

    public void selectAsset(Asset asset) {
        JobEditorFragment container =
                (JobEditorFragment) getFragmentManager().findFragmentByTag("edit_job_fragment");
        // The editor is preferred over the parent fragment; if neither listens, the dialog just
        // closes without reporting a choice.
        if( container instanceof AssetSelectionListener) {
            container.onAssetSelected(asset._id);
        }
        else if( getParentFragment() instanceof AssetSelectionListener ) {
            ((AssetSelectionListener) getParentFragment()).onAssetSelected(asset._id);
        }
        dismiss();
    }

    public Cursor queryAssets(String search) throws SQLException {
        AssetDao dao = (AssetDao) Daos.get(Asset.class);
        QueryBuilder<Asset, Long> qb = dao.queryBuilder();
        // number of clauses to be combined with AND
        Integer count = 0;
        // Each space-separated word adds one OR clause, so every word must match some field. For
        // example, "pump 12" with a customer set gives two word clauses. Each one matches name or
        // third_party_id by LIKE, or _id = 12. The customer clause is added as well, and and(3)
        // joins all three.
        if( search != null && search.length() > 0 ) {
            Where<Asset, Long> w = qb.where();
            String[] pieces = TextUtils.split(search, " ");
            // The digits of the whole search, not of each word, are compared with _id; "ab 3c 4"
            // gives 34.
            String digits = search.replaceAll("[^0-9]", "");
            count = pieces.length;
            for( String piece : pieces ) {
                piece = "%" + piece + "%";
                if( TextUtils.isEmpty(digits)) {
                    w.or(w.like("name", piece), w.like("third_party_id", piece));
                }
                else {
                    w.or(w.like("name", piece), w.eq("_id", digits), w.like("third_party_id", piece));
                }
            }
            if( customerId != null ) {
                count++;
                w.or(w.eq("customer_id", customerId), w.isNull("customer_id"));
            }
            if( groupIds != null ) {
                count++;
                w.in("group_ids", groupIds);
            }
            if( count > 0 ) {
                // and(count) joins the last count clauses on the Where stack, so count has to
                // equal the number of clauses added above.
                w.and(count);
            }
        }
        else {
            count = 0;
            // With no search text, the customer and group limits alone form the WHERE clause; with
            // neither limit set, no WHERE is added and every asset is returned.
            if( !( customerId == null && groupIds == null ) ) {
                Where<Asset, Long> w = qb.where();
                if (customerId != null) {
                    w.or(w.eq("customer_id", customerId), w.isNull("customer_id"));
                    count++;
                }
                if( groupIds != null ) {
                    w.in("group_ids", groupIds);
                    count++;
                }
                if( count > 0 ) {
                    w.and(count);
                }
            }
        }
        // Orders by name, ignoring case, through SQLite's NOCASE collation.
        qb.orderByRaw("name COLLATE NOCASE");

        ConditionalLog.i("AssetChooser", qb.prepare().toString());

        // The cursor comes from the ORMLite iterator's raw results; whoever receives it must close
        // it, which this fragment does in onPause.
        AndroidDatabaseResults results = (AndroidDatabaseResults) dao.iterator(qb.prepare()).getRawResults();

        return results.getRawCursor();
    }

    public class RefilterTextWatcher implements TextWatcher {

        private final ListView target;

        public RefilterTextWatcher(ListView target) {
            this.target = target;
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Skips text changes that arrive before onResume has set an adapter.
            if( target == null ) return;
            if( target.getAdapter() == null ) return;

            AssetListAdapter adapter = (AssetListAdapter) target.getAdapter();
            if( adapter != null ) {
                adapter.setFilterText(text);
                try{
                    assetsCursor = queryAssets(String.valueOf(text));
                    adapter.changeCursor(assetsCursor);
                }
                catch (SQLException e ) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
