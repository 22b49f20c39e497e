/*
 * Shows a read-only dialog with one stored customer's details. onCreateView reads a customer id
 * argument, loads the Customer row through the DAO and parses its json column into a JSONObject.
 * It then takes the name for the title and the notes for an optional list header, removing both
 * keys so the rest of the object is passed to CustomerDetailsListBuilder and shown through
 * CustomerDetailListAdapter. If the id is missing, the row is absent, the query fails or the JSON
 * does not parse, the dialog dismisses itself before filling any view. The Done button only
 * dismisses.
 */
package com.drabelia.android.ui.dialog;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.j256.ormlite.dao.Dao;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Customer;
import com.drabelia.android.ui.CustomerDetailsListBuilder;
import com.drabelia.android.ui.GroupedListItem;
import com.drabelia.android.ui.adapter.CustomerDetailListAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetailsDialogFragment extends VworkDialogFragment {

  /**
   * The caller must supply a long under this key. Without it the default of -1 makes the dialog
   * close right away.
   */
  public static final String ARG_CUSTOMER_ID = "customer_id";

  private static final String TAG = ConditionalLog.getTag(CustomerDetailsDialogFragment.class);


  @BindView(R.id.customer_details_done_button)
  Button doneButton;

  @BindView(R.id.customer_details_list)
  ListView listView;

  @BindView(R.id.customer_details_title)
  TextView customerName;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Removes the dialog's own title bar, because the customer name goes into the layout's title
    // TextView.
    setStyle(STYLE_NO_TITLE, R.style.DialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    final float scale = this.getResources().getDisplayMetrics().density;
    final View view = inflater.inflate(R.layout.activity_customer_details, container);
    // Binding must follow inflation, because the annotated fields are looked up in this view.
    ButterKnife.bind(this, view);

    // -1 marks a missing argument, and getCustomer returns null for it without querying.
    long customerId = getArguments().getLong(ARG_CUSTOMER_ID, -1);
    JSONObject jsonObject = getCustomer(customerId);
    if (jsonObject == null) {
      dismiss();
      return view;
    }

    // Name and notes are extracted before the list is built because extraction removes those keys.
    // Example: {"name":"A","notes":"x","phone":"1"} gives title A, a notes header x, and a list
    // built only from {"phone":"1"}.
    customerName.setText(extractCustomerName(jsonObject));

    String notes = extractCustomerNotes(jsonObject);
    // extractCustomerNotes returns "" rather than null for missing notes, so the empty check is
    // what skips the header.
    if (notes != null && !"".equals(notes)) {
      LinearLayout notesText = new LinearLayout(getActivity());
      notesText.setOrientation(LinearLayout.VERTICAL);

      TextView textView = new TextView(getActivity());
      textView.setText("Notes");
      int margin = (int) getResources().getDimension(R.dimen.dialog_default_margin);
      textView.setPadding(margin, 0, margin, 0);

      // setTextAppearance(int) exists only from API 23, so older devices show the "Notes" label in
      // the default text style.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        textView.setTextAppearance(R.style.Text_Title);
      }
      notesText.addView(textView);


      TextView description = new TextView(getActivity());
      notesText.addView(description);
      description.setLinksClickable(true);
      // Phone-number linking is enabled only when the device reports telephony, so phone numbers
      // stay plain text on devices without it.
      boolean hasTelephony = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
      int masks = hasTelephony ?
          Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES :
          Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES;
      description.setAutoLinkMask(masks);

      description.setText(notes);
      margin = (int) getResources().getDimension(R.dimen.dialog_default_margin);
      description.setPadding(margin, 0, margin, 0);

      // The header is added before setAdapter, which older ListView versions require. Passing
      // false makes it non-selectable.
      listView.addHeaderView(notesText, null, false);

    }

    List<GroupedListItem> details = buildCustomerList(jsonObject);
    CustomerDetailListAdapter adapter = new CustomerDetailListAdapter(getActivity(), details);
    listView.setAdapter(adapter);

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    return view;
  }

  /**
   * Returns a freshly parsed JSONObject, which the callers then change by removing keys. Returns
   * null for id -1, for a missing row or for an SQLException. A JSONException also leaves c null,
   * so every failure reaches the dismiss path in onCreateView.
   */
  private JSONObject getCustomer(long customerId) {
    Customer customer;
    JSONObject c = null;
    if (customerId == -1) {
      return null;
    }
    try {
      Dao<Customer, Long> customerDao = Daos.get(Customer.class);
      customer = customerDao.queryForId(customerId);
      if (customer == null) {
        return null;
      }

    } catch (SQLException e) {
      e.printStackTrace();
      return null;
    }
    try {
      c = new JSONObject(customer.json);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return c;
  }

  private String extractCustomerName(JSONObject jsonObject) {
    // A missing "name" key falls back to the localized no-name string.
    String customerName = jsonObject.optString("name", getString(R.string.customer_details_no_name));
    jsonObject.remove("name");
    return customerName;
  }

  private String extractCustomerNotes(JSONObject jsonObject) {
    // A null fallback lets a missing key be told apart before the empty-string conversion below.
    String customerNotes = jsonObject.optString("notes", null);
    jsonObject.remove("notes");

    // Both a missing key and the literal text "null", which a JSON null turns into as a string,
    // become "". onCreateView treats "" as no notes.
    return customerNotes == null || "null".equals(customerNotes) ? "" : customerNotes;
  }

  private List<GroupedListItem> buildCustomerList(JSONObject customerObject) {
    List<GroupedListItem> customerList = new ArrayList<>();
    // The remaining fields are grouped under a root node named from a string resource and copied
    // into a new list for the adapter.
    customerList.addAll(CustomerDetailsListBuilder.getList(getResources().getString(R.string.cust_details_root_node_name), customerObject));
    return customerList;
  }

}
