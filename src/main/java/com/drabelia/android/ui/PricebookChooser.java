/*
 * Dialog fragment that lets the user pick an item from one pricebook, filtering the list by typed
 * words or by a barcode returned from a scanner activity. The pricebook id travels in the fragment
 * arguments, and queryPricebookItems turns the filter into a database query whose raw cursor feeds
 * PricebookItemListAdapter. onResume builds the adapter from the current filter,
 * RefilterTextWatcher swaps in a fresh cursor on every edit, and onPause closes whichever cursor
 * was last stored in itemsCursor. A scan result is stored in onActivityResult and applied in the
 * next onResume. A tapped row is logged as an analytics event, loaded by id and passed to the
 * listener, and then the dialog closes.
 */
package com.drabelia.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.PricebookItemDao;
import com.drabelia.android.model.PricebookItem;
import com.drabelia.android.sync.SyncState;
import com.drabelia.android.ui.adapter.PricebookItemListAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.sql.SQLException;

public class PricebookChooser extends VworkDialogFragment {

    private static final String LOG_TAG = "PricebookChooser";

    /**
     * Matched in onActivityResult to recognise results coming back from the scanner activity.
     */
    private static final int REQUEST_CODE_SCAN_BARCODE = 5555;

    public interface PricebookItemSelectedListener {
        void onPricebookItemSelected(PricebookItem pricebookItem);
    }

    private Cursor itemsCursor;
    private ListView pricebookItemsList;
    private EditText filterText;
    private View scanBarcodeButton;
    private PrefsHelper prefs;
    private PricebookItemSelectedListener listener;
    /**
     * Set by onActivityResult and consumed by the next onResume, which moves it into the filter
     * field.
     */
    private String scannedBarcode = null;
    /**
     * Input method reported with the analytics event when an item is picked: Barcode after a scan,
     * and reset to Pricebook by any edit of the filter.
     */
    private String method = "Pricebook";

    /**
     * Pricebook id read from the arguments in onCreateView; every query is limited to it.
     */
    long pricebook;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SCAN_BARCODE && resultCode == Activity.RESULT_OK) {
            // Takes the first entry of the SCAN_RESULT list, so a successful result must carry a
            // non-empty list.
            scannedBarcode = data.getStringArrayListExtra("SCAN_RESULT").get(0);
            ConditionalLog.i(LOG_TAG, "Received barcode: %s", scannedBarcode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setListener(PricebookItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The id goes into the arguments bundle so it is restored when the framework recreates the
     * fragment.
     */
    public static PricebookChooser newInstance(long pricebookId) {
        PricebookChooser fragment = new PricebookChooser();
        Bundle args = new Bundle();
        args.putLong("pricebook", pricebookId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pricebook = getArguments().getLong("pricebook");

        View view = inflater.inflate(R.layout.pricebook_chooser_dialog_fragment, container, false);

        // Items List
        pricebookItemsList = (ListView) view.findViewById(R.id.pricebook_list_view);

        // Items Filter
        filterText = (EditText) view.findViewById(R.id.pricebook_filter_text);
        // The watcher captures the list and the id, and it does nothing until onResume has set an
        // adapter.
        filterText.addTextChangedListener(new RefilterTextWatcher(pricebookItemsList, pricebook));

        // Scan Barcode
        scanBarcodeButton = view.findViewById(R.id.pricebook_scan_barcode);
        scanBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });

        getDialog().setTitle(R.string.pricebook_select_item);
        return view;
    }

    private void startScan() {
        // Starts the scanner by intent action; its result comes back to onActivityResult with the
        // request code above.
        Intent scannerIntent = new Intent("com.drabelia.nestegg.android.scanner.SCAN");
        startActivityForResult(scannerIntent, REQUEST_CODE_SCAN_BARCODE);
    }


    /**
     * Builds WHERE pricebook_id = ? AND one (code LIKE OR description LIKE) clause per
     * space-separated word, sorted by code ignoring case. It returns the raw cursor, which the
     * caller must close. Example: the filter "bolt 10" gives two parts and argCount 3, and and(3)
     * joins the pricebook clause with the %bolt% and %10% clauses.
     */
    public Cursor queryPricebookItems(String filter, long pricebookId) throws SQLException {

        PricebookItemDao pricebookItemDao = (PricebookItemDao) Daos.get(PricebookItem.class);
        QueryBuilder<PricebookItem, Long> queryBuilder = pricebookItemDao.queryBuilder();
        Where<PricebookItem, Long> where = queryBuilder.where();
        // Counts the clauses on the where stack: one for the pricebook match plus one per word, as
        // and(n) requires.
        int argCount = 1;

        where.eq("pricebook_id", pricebookId);
        // An empty filter splits into no parts, so only the pricebook clause remains and and() is
        // never called.
        String[] filterParts = TextUtils.split(filter, " ");
        for (String filterPart : filterParts) {
            // matching code OR description
            ++argCount;
            filterPart = "%" + filterPart + "%";
            where.or(where.like("code", filterPart), where.like("description", filterPart));
        }

        // AND-join the pricebook clause and the completed OR statements
        if (filterParts.length > 0) {
            where.and(argCount);
        }
        // Sort in order of code
        queryBuilder.orderByRaw("code COLLATE NOCASE");
        ConditionalLog.i(LOG_TAG, queryBuilder.prepare().toString());
        // The ORMLite iterator's raw results are unwrapped to the underlying Android cursor so the
        // cursor-based adapter can use it.
        AndroidDatabaseResults qr = (AndroidDatabaseResults) pricebookItemDao.iterator(queryBuilder.prepare()).getRawResults();

        return qr.getRawCursor();
    }

    @Override
    public void onResume() {
        super.onResume();

        SyncState.setDeferSync(false);

        prefs = new PrefsHelper(getActivity());

        try {
            if (scannedBarcode != null) {
                filterText.setText(scannedBarcode);
                // setText fires the watcher, which resets method to Pricebook, so Barcode has to
                // be assigned after it.
                method  = "Barcode";
                // Cleared so that a later resume does not apply the same scan again.
                scannedBarcode = null;
            }

            if (filterText != null) {
                itemsCursor = queryPricebookItems(filterText.getText().toString(), pricebook);
            } else {
                itemsCursor = queryPricebookItems("", pricebook);
            }
            // A new cursor and adapter are built on every resume, replacing the ones whose cursor
            // the previous onPause closed.
            PricebookItemListAdapter adapter = new PricebookItemListAdapter(getActivity(), itemsCursor, prefs.getCurrencySymbol());
            pricebookItemsList.setAdapter(adapter);

            if (filterText != null) {
                adapter.setFilterText(filterText.getText());
            }

            pricebookItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        try {
                            // The event is logged before the item is loaded, so it is sent even if
                            // loading fails.
                            VWLog.logToAnswers(new VWCustomEvent("Invoice Item Added")
                                    .putAccountId()
                                    .putMethod(method),
                                    App.get().getApplicationContext());
                            // The row id supplied by the adapter is used as the PricebookItem
                            // primary key.
                            PricebookItem pricebookItem = Daos.get(PricebookItem.class).queryForId(id);
                            listener.onPricebookItemSelected(pricebookItem);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    // The dialog closes after any tap, whether or not a listener is set or the
                    // item loaded.
                    getDialog().dismiss();
                }
            });
        } catch (SQLException ex) {
            // The items could not be loaded, so close the chooser.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // itemsCursor is the cursor last given to the adapter and may already be closed, so
        // isClosed is checked first.
        if (itemsCursor != null && !itemsCursor.isClosed()) {
            itemsCursor.close();
        }

        SyncState.setDeferSync(false);
    }

    public class RefilterTextWatcher implements TextWatcher {
        private final ListView target;
        private final long pricebookId;

        public RefilterTextWatcher(ListView target, long pricebookId) {
            this.target = target;
            this.pricebookId = pricebookId;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any typing switches the reported method back to Pricebook.
            method = "Pricebook";
            if (target != null) {
                final PricebookItemListAdapter adapter = (PricebookItemListAdapter)target.getAdapter();
                if (adapter != null) {
                    adapter.setFilterText(s);

                    try {
                        Cursor c = queryPricebookItems(String.valueOf(s), pricebookId);
                        adapter.changeCursor(c);
                        // Stored so that onPause closes the newest cursor; the previous one was
                        // handed to the adapter's changeCursor.
                        itemsCursor = c;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) { }

        @Override
        public void afterTextChanged(Editable s) { }
    }
}
