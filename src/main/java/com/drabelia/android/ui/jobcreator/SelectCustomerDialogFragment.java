/*
 * Shows a dialog list of customers that narrows as the user types, with a selectable "No Customer"
 * header row, and reports the pick to a CustomerSelectedListener before dismissing. newInstance
 * stores the preselected id in the arguments. onCreateView builds the list and its header.
 * onResume opens a customer cursor through queryCustomers and attaches a CustomerListAdapter to
 * it. Each text change runs queryCustomers again and swaps the adapter's cursor; the newest cursor
 * is kept in customersCursor so onPause can close it and tell the listener the dialog closed,
 * which is why onResume must open a fresh one each time the fragment returns.
 */
package com.drabelia.android.ui.jobcreator;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.CustomerDao;
import com.drabelia.android.model.Customer;
import com.drabelia.android.ui.adapter.CustomerListAdapter;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import java.sql.SQLException;

/**
 * An implementation of {@link com.drabelia.android.ui.dialog.VworkDialogFragment} that shows the
 * user a filterable list of customers to choose from, with a "No Customer" entry at the top.
 * <p/>
 * The selection is reported through the {@link com.drabelia.android.ui.jobcreator.SelectCustomerDialogFragment.CustomerSelectedListener}
 * interface.
 */
public class SelectCustomerDialogFragment extends VworkDialogFragment {

    @BindView(R.id.customer_list_dialog_fragment_list_view)
    ListView customerList;
    @BindView(R.id.customer_list_search_dialog) TextView filterTextView;
    @BindView(R.id.customer_list_dialog_fragment_empty) TextView emptyText;

    /**
     * Latest cursor from queryCustomers; replaced on each resume and each filter change, and
     * closed in onPause.
     */
    private Cursor customersCursor;

    private CustomerSelectedListener listener;
    private Long selectedCustomerId;

    public static SelectCustomerDialogFragment newInstance(Long selectedCustomerId) {
        SelectCustomerDialogFragment f = new SelectCustomerDialogFragment();

        Bundle args = new Bundle();
        // A null id stores nothing, so onCreateView reads the Bundle default of 0 for it.
        if (selectedCustomerId != null){
            args.putLong("selected_customer", selectedCustomerId);
        }
        f.setArguments(args);

        return f;
    }
    /**
     * Implement this to be notified of the chosen customer and of the dialog closing.
     */
    public interface CustomerSelectedListener {

        public void onCustomerSelected(long customer);
        /**
         * Receives null when the "No Customer" header row is chosen through
         * CustomerClickedListener.
         */
        public void onCustomerSelected(Customer customer);
        public void onDialogClosed();
    }

    /**
     * Set the listener which will be notified when a customer is chosen.
     *
     * @param listener The listener.
     */
    public void setListener(CustomerSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Inflates and sets up the view to be displayed.
     *
     * @param inflater           The inflater to use.
     * @param container          The container to use.
     * @param savedInstanceState The previously saved state to restore from.
     * @return The view that has been displayed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        selectedCustomerId = getArguments().getLong("selected_customer");
        // Set the title for the dialog
        getDialog().setTitle(R.string.title_choose_customer);

        // Inflate the layout and associate the listeners
        View v = inflater.inflate(R.layout.customer_list_dialog_fragment, container, false);
        ButterKnife.bind(this, v);

        filterTextView.addTextChangedListener(new RefilterTextWatcher(customerList));

        // Pixels per dp, e.g. 2.0 on a 320 dpi screen, so the 48 dp minimum height below becomes
        // 96 px.
        float dp = getResources().getDisplayMetrics().density;

        customerList.setFastScrollEnabled(true);
        customerList.setEmptyView(emptyText);
        emptyText.setText(R.string.select_customer_empty_text);

        //Add a "No Customer" row at the top
        TextView noCust = new TextView(getActivity());
        noCust.setMinHeight((int) (48 * dp));
        noCust.setGravity(Gravity.CENTER_VERTICAL);
        noCust.setText(R.string.no_customer);
        noCust.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        // Selectable header with no data object, which must sit at position 0 for
        // CustomerClickedListener. Having a header makes the ListView wrap its adapter in a
        // HeaderViewListAdapter, which RefilterTextWatcher relies on. Adding it here, before
        // onResume calls setAdapter, also suits platforms that reject headers added after
        // setAdapter.
        customerList.addHeaderView(noCust, null, true);

        CustomerClickedListener itemListener = new CustomerClickedListener();
        customerList.setOnItemClickListener(itemListener);

        return v;
    }

    @Override
    public void onPause(){
        super.onPause();
        // The listener is optional, and the closing is reported on every pause, not only on
        // dismissal.
        if(listener != null) {
            listener.onDialogClosed();
        }

        // The cursor cannot outlive the visible dialog, so onResume has to query again.
        if(customersCursor != null && !customersCursor.isClosed()){
            customersCursor.close();
        }
    }

    /**
     * Builds a query over all customers ordered by name ignoring case, narrowed when filterText is
     * non-empty, and returns the raw Android cursor behind the ORMLite results; the caller owns
     * that cursor and must close it.
     */
    public Cursor queryCustomers(String filterText) throws SQLException {
        CustomerDao customerDao = (CustomerDao) Daos.get(Customer.class);
        QueryBuilder<Customer, Long> qb = customerDao.queryBuilder();
        if(filterText != null && filterText.length() > 0){
            Where where = qb.where();
            // Splits on single spaces, so "ann lee" yields two words and the query matches names
            // containing both "ann" and "lee" in either order.
            String[] filterWords = TextUtils.split(filterText, " ");
            for(String word: filterWords){
                where.like("name", "%" + word + "%");
            }
            // where.and(n) joins the n LIKE clauses just added into one AND condition.
            if(filterWords.length > 0){
                where.and(filterWords.length);
            }
        }
        // NOCASE collation sorts "apple" before "Banana" instead of putting uppercase names first.
        qb.orderByRaw("name COLLATE NOCASE");
        ConditionalLog.i("CustomerChooser", qb.prepare().toString());
        AndroidDatabaseResults results = (AndroidDatabaseResults) customerDao.iterator(qb.prepare()).getRawResults();
        return results.getRawCursor();
    }

    public void onResume(){
        super.onResume();
        try {
            String filterText = "";
            // Once ButterKnife has bound the view this is non-null, and the text typed before a
            // pause is reapplied so the list reopens with the same filter.
            if(filterTextView != null){
                filterText = filterTextView.getText().toString();
                customersCursor = queryCustomers(filterText);
            } else {
                customersCursor = queryCustomers("");
            }

            // A new adapter per resume wraps the fresh cursor and receives the preselected id.
            CustomerListAdapter customerListAdapter = new CustomerListAdapter(getActivity(), customersCursor, selectedCustomerId);
            customerList.setAdapter(customerListAdapter);
            if(filterTextView != null){
                customerListAdapter.setFilterText(filterTextView.getText());
            }
            customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // custId is the adapter's row id; for the "No Customer" header,
                // HeaderViewListAdapter reports -1. A failed lookup is only logged.
                public void onItemClick(AdapterView<?> parent, View view, int position, long custId) {
                    if(listener != null) {
                        try {
                            Customer customer = Daos.get(Customer.class).queryForId(custId);
                            listener.onCustomerSelected(customer);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    // The dialog closes whether or not the lookup succeeded.
                    getDialog().dismiss();
                }
            });

        } catch (SQLException e) {
            // Without a cursor the list cannot be shown, so the dialog closes; the state-loss
            // variant avoids an exception if state was already saved.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Requeries the database on every text change and swaps the new cursor into the adapter behind
     * the header wrapper; it does nothing until onResume has set an adapter.
     */
    public class RefilterTextWatcher implements TextWatcher {

        private final ListView target;

        public RefilterTextWatcher(ListView listView) {
            this.target = listView;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(this.target != null && this.target.getAdapter() != null) {
                // The cast relies on the header row added in onCreateView, which is what makes
                // getAdapter return a HeaderViewListAdapter.
                CustomerListAdapter adapter = (CustomerListAdapter) ((HeaderViewListAdapter) this.target.getAdapter()).getWrappedAdapter();
                if(adapter != null) {
                    adapter.setFilterText(s);

                    try {
                        // Stored in the field so onPause closes the newest cursor; if the query
                        // fails, the previous results stay on screen.
                        customersCursor = queryCustomers(String.valueOf(s));
                        adapter.changeCursor(customersCursor);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Alert the listener when an option is selected.
     */
    private class CustomerClickedListener implements AdapterView.OnItemClickListener {


        /**
         * Position 0 is the "No Customer" header, reported as a null Customer; other rows pass
         * their row id to the long overload.
         */
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            if (listener != null) {
                if(position == 0){
                    listener.onCustomerSelected((Customer) null);
                } else {
                    listener.onCustomerSelected(id);
                }
            }
            getDialog().dismiss();
        }
    }
}
