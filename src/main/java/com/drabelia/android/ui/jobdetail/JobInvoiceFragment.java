/*
 * Shows the invoice or quote of the job held by the hosting TabbedJobParent activity: its line
 * items, subtotal, tax, total and description. The user can add, edit and delete line items
 * through LineItemEditor and PricebookChooser dialogs, and can edit the tax rate and description.
 * Each change is written to the local database through Daos, queued as InvoiceUpdate and
 * LineItemUpdate rows, and followed by a send through SingleSendService or SingleSendService2.
 * loadAndDisplayData rebuilds the list and adapter from the job. The fragment listens on the event
 * bus from onResume to onPause, and a sync result clears the in-progress markers and refreshes the
 * list. onCreate must run before the view is created, because onViewCreated and loadAndDisplayData
 * use prefsHelper.
 */
package com.drabelia.android.ui.jobdetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Invoice;
import com.drabelia.android.model.InvoiceUpdate;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.LineItem;
import com.drabelia.android.model.LineItemUpdate;
import com.drabelia.android.model.Pricebook;
import com.drabelia.android.model.PricebookItem;
import com.drabelia.android.service.SingleSendService;
import com.drabelia.android.service.SingleSendService2;
import com.drabelia.android.sync.SyncState;
import com.drabelia.android.ui.BaseFragment;
import com.drabelia.android.ui.InvoiceListAdapter;
import com.drabelia.android.ui.LineItemEditor;
import com.drabelia.android.ui.MoneyValueFilter;
import com.drabelia.android.ui.PricebookChooser;
import com.drabelia.android.ui.events.InvoiceNotUpdatedEvent;
import com.drabelia.android.ui.events.InvoiceUpdatedEvent;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.JobStateChecker;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JobInvoiceFragment extends BaseFragment implements TabbedJobChild, LineItemEditor.OnLineItemChangedListener, InvoiceListAdapter.OnDeleteButtonClickedListener, PricebookChooser.PricebookItemSelectedListener {

  /**
   * Re-read from the hosting activity by loadAndDisplayData and updateItems. It stays null until
   * the first load finds a job.
   */
  private Job activeJob;

  private static final String TAG                 = "vwork.InvoiceActivity";
  private static final String TAG_LINE_ITEM       = "line_item";
  private static final String TAG_CHOOSER         = "vwork.Pricebookchooser";

  @BindView(R.id.invoice_container)
  ViewGroup container;
  @BindView(R.id.invoice_subtotal_value)
  TextView subtotal;
  @BindView(R.id.invoice_tax_value)
  TextView tax;
  @BindView(R.id.invoice_total_value)
  TextView total;
  @BindView(R.id.invoice_total_adjusted_warning)
  TextView totalAdjustedWarning;
  @BindView(R.id.invoice_button_edit_tax_rate)
  ImageButton editTaxRate;
  @BindView(R.id.invoice_total_header)
  TextView totalHeader;
  /**
   * Not bound by ButterKnife because it belongs to the list header view, which loadAndDisplayData
   * inflates again on every reload; the same holds for invoiceEditButton.
   */
  TextView invoiceDescription;
  @BindView(R.id.invoice_status)
  TextView invoiceStatus;
  @BindView(R.id.invoice_tax_header)
  TextView taxRate;
  @BindView(R.id.invoice_items_list)
  ListView invoiceList;
  @BindView(R.id.invoice_totals_container)
  ViewGroup invoiceTotalsContainer;
  @BindView(R.id.invoice_add_button)
  FloatingActionButton invoiceAddButton;
  ImageButton invoiceEditButton;

  /**
   * Kept so that the previous header can be removed before a new one is added; without it, every
   * reload would stack one more header row.
   */
  private View             headerView;
  private Invoice          invoice;
  /**
   * Backing list handed to InvoiceListAdapter. It holds the invoice's line items plus any local
   * items whose id is still 0. The add, edit and delete handlers change it in place and then
   * refresh the adapter.
   */
  private ArrayList<LineItem>    lineItems;
  private String                 currency;
  private PrefsHelper            prefsHelper;
  private LineItemEditor         editor;
  private PricebookChooser       chooser;
  private boolean isQuote;
  private DecimalFormat twoDecimalsCurrency;
  private DecimalFormat twoDecimals;
  private Drawable warningImage;
  /**
   * Items changed locally since the last sync result. The adapter receives this same list, and the
   * InvoiceUpdatedEvent and InvoiceNotUpdatedEvent handlers clear it.
   */
  private ArrayList<LineItem> syncingItems = new ArrayList<>();

  @Override
  public void onAcceptDeclineResult(boolean success, Exception exception, Long jobId) {
    // Reloads only for this fragment's job and only on a clean success. The reload is posted to
    // the UI thread because loadAndDisplayData changes views.
    if (jobId.equals(activeJob._id) && success && exception == null) {
      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          //noinspection ConstantConditions
          loadAndDisplayData();
        }
      });
    }
  }

  @Override
  public void onDataReloaded() {
    //noinspection ConstantConditions
    loadAndDisplayData();
  }

  private class InvoiceItemClickListener implements AdapterView.OnItemClickListener {

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
      // The row's LineItem is carried as the tag of its description view, so rows without that
      // view or tag open nothing.
      View reveal = view.findViewById(R.id.invoice_item_description);
      if (reveal == null) {
        return;
      }
      LineItem item = (LineItem)reveal.getTag();
      if (item == null) {
        return;
      }

      // The editor is shown on the child fragment manager under TAG_LINE_ITEM, so onResume can
      // find it again and reattach this fragment as its listener.
      editor = LineItemEditor.getInstance(item, activeJob.is_quote);
      editor.setOnLineItemChangedListener(JobInvoiceFragment.this);
      FragmentManager fm = getChildFragmentManager();
      editor.show(fm, TAG_LINE_ITEM);
    }
  }

  /**
   * The job id and quote flag travel in the arguments. onCreate reads the quote flag back, and the
   * update handlers read the job id through Arguments.getJobId.
   */
  public static JobInvoiceFragment newInstance(long jobId, boolean isQuote) {
    Bundle b = new Bundle();
    Arguments.putJobIds(b, jobId);
    Arguments.putJobIsQuote(b, isQuote);
    JobInvoiceFragment frag = new JobInvoiceFragment();
    frag.setArguments(b);
    return frag;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_invoice, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);

    invoiceTotalsContainer.post(new Runnable() {
      // Post in the parent's message queue to make sure the parent
      // lays out its children before we call getHitRect()
      public void run() {
        // The posted runnable can run after the fragment is detached, and getResources would then
        // fail.
        if (!isAdded()) {
          return;
        }
        final Rect delegateArea = new Rect();
        editTaxRate.getHitRect(delegateArea);
        float density = getResources().getDisplayMetrics().density;
        // Grows the tax-rate button's hit rectangle by 20dp on each side; at density 2.0 that is
        // 40px per side. The enlarged area is routed to the button through the container's
        // TouchDelegate.
        int extra = (int) (20 * density);
        delegateArea.bottom += extra;
        delegateArea.top -= extra;
        delegateArea.left -= extra;
        delegateArea.right += extra;
        TouchDelegate touchDelegate = new TouchDelegate(delegateArea, editTaxRate);
        invoiceTotalsContainer.setTouchDelegate(touchDelegate);
      }
    });

    // This must come first because it sets activeJob and invoice, which the editability check
    // below reads. When there is no invoice, neither the disable nor the enable branch changes
    // anything.
    loadAndDisplayData();

    if (!JobStateChecker.jobIsEditable(activeJob, prefsHelper.getUserPermissions())) {
      disableViews();
    } else if (invoice != null) {
      boolean enable = invoice.line_items_editable;
      enableViews(enable);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // twoDecimalsCurrency always prints two decimals with grouping, so 1234.5 becomes "1,234.50".
    // twoDecimals drops trailing zeros for the tax-rate header, so 7.5 becomes "7.5" and 12.25
    // stays "12.25".
    twoDecimalsCurrency = new DecimalFormat("#,##0.00");
    twoDecimals = new DecimalFormat("#,###.##");

    prefsHelper = new PrefsHelper(getActivity());
    currency = prefsHelper.getCurrencySymbol();

    isQuote = Arguments.isJobQuote(getArguments());
  }

  @SuppressWarnings({"MagicNumber", "ConstantConditions"})
  public void loadAndDisplayData() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      // The host activity must implement TabbedJobParent. When the fragment has no activity, the
      // previous activeJob is kept.
      TabbedJobParent jobActivity = (TabbedJobParent)activity;
      activeJob = jobActivity.getJob();
    }
    if (activeJob == null) {
      return;
    }

    invoice = activeJob.invoice;

    // With no invoice, the content is hidden and the "none" status is shown. Listeners and the
    // list are left as they were.
    if (invoice == null) {
      container.setVisibility(View.GONE);
      setInvoiceStatus(true,
              !JobStateChecker.jobIsEditable(activeJob, prefsHelper.getUserPermissions()));
      return;
    }
    setInvoiceStatus(false,
            !JobStateChecker.jobIsEditable(activeJob, prefsHelper.getUserPermissions()));
    container.setVisibility(View.VISIBLE);

    // Items with id 0 are not part of invoice.line_items, so they are carried over and appended
    // after the invoice's items. For example, 3 invoice items and 1 such local item give a list of
    // 4, with the local item last.
    List<LineItem> unsavedLineItems = new ArrayList<>();
    if (lineItems != null) {
      for (LineItem li : lineItems) {
        if (li.id == 0L) {
          unsavedLineItems.add(li);
        }
      }
    }
    lineItems = new ArrayList<>();
    if (invoice.line_items != null) {
      lineItems.addAll(invoice.line_items);
    }
    lineItems.addAll(unsavedLineItems);

    if (invoiceList != null && headerView != null) {
      invoiceList.removeHeaderView(headerView);
    }

    // Inflated with the list as parent only for layout parameters; it is attached later through
    // addHeaderView.
    headerView = LayoutInflater.from(activity).inflate(R.layout.invoice_list_header_item, invoiceList, false);
    invoiceDescription = (TextView)headerView.findViewById(R.id.invoice_list_header_text);
    invoiceEditButton = (ImageButton)headerView.findViewById(R.id.invoice_list_header_button);

    if (invoice.description_editable) {
      invoiceEditButton.setOnClickListener(new EditDescriptionOnClickListener());
      invoiceEditButton.setVisibility(View.VISIBLE);
    } else {
      invoiceEditButton.setVisibility(View.GONE);
      invoiceEditButton.setOnClickListener(null);
    }

    // A null or empty description leaves the header text that the layout defines.
    if (invoice.description != null && !"".equals(invoice.description)) {
      invoiceDescription.setText(invoice.description);
    }

    // The tax header text and the button share the same edit action, and the touch delegate also
    // routes taps near the button to it.
    if (invoice.tax_rate_editable) {
      taxRate.setOnClickListener(new EditTaxRateOnClickListener());
      editTaxRate.setOnClickListener(new EditTaxRateOnClickListener());
      editTaxRate.setVisibility(View.VISIBLE);
    } else {
      taxRate.setOnClickListener(null);
      editTaxRate.setOnClickListener(null);
      editTaxRate.setVisibility(View.GONE);
    }

    // The add button needs both the invoice's line_items_editable flag and an editable job.
    if (invoice.line_items_editable && JobStateChecker.jobIsEditable(activeJob, prefsHelper.getUserPermissions())) {
      invoiceAddButton.setVisibility(View.VISIBLE);
    } else {
      invoiceAddButton.setVisibility(View.GONE);
    }

    // The adapter is cleared before the header is added because older ListView versions accept
    // headers only while no adapter is set. With a header present, ListView wraps the adapter in a
    // HeaderViewListAdapter, which is why the other handlers unwrap it with getWrappedAdapter.
    invoiceList.setAdapter(null);
    invoiceList.addHeaderView(headerView);
    invoiceList.setAdapter(new InvoiceListAdapter(activity, lineItems, currency, this, invoice.line_items_editable, activeJob.is_quote, activeJob.isCompleted(), syncingItems));
    invoiceList.setEnabled(true);
    invoiceList.setOnItemClickListener(new InvoiceItemClickListener());
  }

  /**
   * Priority order: a missing invoice shows "none", then a non-editable job shows the not-accepted
   * text (the quote variant when isQuote), and otherwise the status is hidden. Callers pass
   * !jobIsEditable as jobNotAccepted.
   */
  private void setInvoiceStatus(boolean invoiceUnloaded, boolean jobNotAccepted){
    if (invoiceUnloaded) {
      invoiceStatus.setText(R.string.invoice_none);
      invoiceStatus.setVisibility(View.VISIBLE);
    } else if (jobNotAccepted) {
      if(isQuote) {
        invoiceStatus.setText(R.string.invoice_quote_not_accepted);
      } else {
        invoiceStatus.setText(R.string.invoice_not_accepted);
      }
      invoiceStatus.setVisibility(View.VISIBLE);
    } else {
      invoiceStatus.setVisibility(View.GONE);
    }
  }

  private void updateItems() {
    TabbedJobParent jobActivity = (TabbedJobParent) getActivity();
    activeJob = jobActivity.getJob();
    if (activeJob == null) {
      return;
    }
    // Pairs each invoice item with the first local item that has no remote_id and matches it under
    // equalsWithRemote. The remote_id is copied across and the matching pending updates are
    // dropped. The break keeps one invoice item from claiming more than one local item.
    for (LineItem blueItem : invoice.line_items) {
      for (LineItem yellowItem : lineItems) {
        if (yellowItem.equalsWithRemote(blueItem) && yellowItem.remote_id == null) {
          //save id from blue
          yellowItem.remote_id = blueItem.remote_id;
          deleteRelatedLineItemUpdate(yellowItem);
          break;
        }
      }
    }
  }

  private void deleteRelatedLineItemUpdate(LineItem yellowItem) {
    try {
      QueryBuilder<LineItemUpdate, Long> qb = Daos.get(LineItemUpdate.class).queryBuilder();
      // Matches pending updates by code, so every pending LineItemUpdate with the same code is
      // deleted, not only this item's. Errors are swallowed.
      qb.where().eq("code", yellowItem.code);
      List<LineItemUpdate> list = Daos.get(LineItemUpdate.class).query(qb.prepare());
      if (list.size() > 0) {
        for (LineItemUpdate li : list) {
          Daos.get(LineItemUpdate.class).delete(li);
        }
      }
    } catch (Exception e) {

    }

  }

  private void disableViews() {
    if (invoice == null) {
      return;
    }
    invoiceList.setEnabled(false);
    editTaxRate.setEnabled(false);
    invoiceEditButton.setEnabled(false);
    setInvoiceStatus(false,
            !JobStateChecker.jobIsEditable(activeJob, prefsHelper.getUserPermissions()));
    // INVISIBLE keeps the button's space in the layout, whereas loadAndDisplayData uses GONE.
    invoiceAddButton.setVisibility(View.INVISIBLE);
  }

  private void enableViews(boolean invoiceLinesEditable) {
    if(activeJob == null || (invoice == null)){
      return;
    }

    invoiceList.setEnabled(true);
    editTaxRate.setEnabled(invoice.tax_rate_editable);
    invoiceEditButton.setEnabled(invoice.description_editable);
    setInvoiceStatus(false,
            !JobStateChecker.jobIsEditable(activeJob, prefsHelper.getUserPermissions()));
    // The tax-rate and description buttons follow their own invoice flags, and only the add button
    // follows the argument.
    invoiceAddButton.setVisibility(invoiceLinesEditable ? View.VISIBLE : View.INVISIBLE);
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onPause() {
    super.onPause();
    // Mirrors onResume, which registers on the bus only when an invoice exists. The
    // IllegalArgumentException catch covers unregistering a fragment that was never registered.
    if (invoice == null) {
      return;
    }
    try {
      App.bus().unregister(this);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    if (editor != null) {
      // Detaches the open editor so that it does not call back into a paused fragment.
      editor.setOnLineItemChangedListener(null);
    }
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onResume() {
    super.onResume();
    if (invoice == null) {
      return;
    }
    App.bus().register(this);

    // Reset the listeners on any dialogs that might still be around
    Fragment f = getChildFragmentManager().findFragmentByTag(TAG_LINE_ITEM);
    if (f != null) {
      editor = (LineItemEditor)f;
      editor.setOnLineItemChangedListener(this);
    }
    f = getChildFragmentManager().findFragmentByTag(TAG_CHOOSER);
    if (f != null) {
      chooser = (PricebookChooser)f;
      chooser.setListener(this);
    }
    try {
      // Recomputes the totals, which also starts a send of the job update.
      updateTotals(invoice);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onTabDeselected() {
  }

  @Override
  public void onTabSelected() {
    if (invoice == null) {
      return;
    }

    // Sync deferral is turned off only when the job has an invoice.
    SyncState.setDeferSync(false);
  }

  @Subscribe
  public void onInvoiceUpdated(final InvoiceUpdatedEvent event) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Replaces the invoice with the synced one and clears the in-progress markers. Local items
        // then take their remote ids before the list is redrawn, and the adapter still shows the
        // same lineItems list.
        invoice = event.getInvoice();
        syncingItems.clear();
        updateItems();
        InvoiceListAdapter iA = (InvoiceListAdapter)((HeaderViewListAdapter)invoiceList.getAdapter()).getWrappedAdapter();
        iA.refresh();
      }
    });
  }

  @Subscribe
  public void onInvoiceNotUpdated(InvoiceNotUpdatedEvent event) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        syncingItems.clear();
        InvoiceListAdapter iA = (InvoiceListAdapter)((HeaderViewListAdapter)invoiceList.getAdapter()).getWrappedAdapter();
        iA.refresh();
      }
    });
  }

  private String buildMoneyString(double val) {
    // Places the currency symbol before the amount, so "$" and 1234.5 give "$ 1,234.50".
    return String.format("%s %s", currency, twoDecimalsCurrency.format(val));
  }

  @SuppressWarnings({"ConstantConditions", "MagicNumber"})
  private void updateTotals(Invoice invoice) {
    taxRate.setText(getResources().getString(R.string.invoice_tax_rate_title,
        twoDecimals.format(invoice.tax_rate)));
    double subtotalPennies = 0.0;
    if (lineItems != null) {
      for (LineItem li : lineItems) {
        // Sums each item's getLinePrice for the job's quote flag; an empty or null list gives 0.
        subtotalPennies += li.getLinePrice(activeJob.is_quote);
      }
    }

    // tax_rate is read as a percentage: a subtotal of 200 at rate 15 gives tax 30 and a total of
    // 230.
    double taxPennies = subtotalPennies / 100.0 * invoice.tax_rate;

    subtotal.setText(buildMoneyString(subtotalPennies));
    tax.setText(buildMoneyString(taxPennies));

    double totalPennies = subtotalPennies + taxPennies;
    // A negative total is shown as 0 with a warning icon and the adjusted-total note, while the
    // subtotal and tax still show their negative values.
    if (totalPennies < 0) {
      totalAdjustedWarning.setVisibility(View.VISIBLE);
      if (warningImage == null) {
        // Built once and cached, tinted red with a MULTIPLY color filter.
        warningImage = getResources().getDrawable(R.drawable.ic_warning_white_18dp);
        warningImage.setColorFilter(getResources().getColor(R.color.red_400), PorterDuff.Mode.MULTIPLY);
      }
      total.setCompoundDrawablesWithIntrinsicBounds(warningImage, null, null, null);
      total.setText(buildMoneyString(0));
    } else {
      totalAdjustedWarning.setVisibility(View.GONE);
      total.setText(buildMoneyString(totalPennies));
      total.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    // Every totals update asks for an ordered job update send, through the v2 service when the
    // preference selects it and otherwise through a started SingleSendService intent.
    if (prefsHelper.isSyncVersion2()) {
      SingleSendService2.doSync(SingleSendService2.SendType.ORDERED_JOB_UPDATE, activeJob._id);
    } else {
      Intent intent = new Intent(getContext(), SingleSendService.class);
      intent.putExtra("actionType", "com.drabelia.android.SingleSendService.OrderedJobUpdateSender");
      getContext().startService(intent);
    }
  }

  /**
   * Chosen by pricebookMode() from the invoice, and also passed to LineItem.fromPricebook.
   */
  public enum PricebookMode {
    PRICEBOOK_ONLY,
    FREEFORM_ONLY,
    BOTH
  }

  @OnClick(R.id.invoice_add_button)
  @SuppressWarnings("ConstantConditions")
  public void showNewLineItemDialog() {
    FragmentManager fm = getChildFragmentManager();
    switch (pricebookMode(invoice)) {
      case PRICEBOOK_ONLY:
        // With one pricebook the chooser opens directly; with several, the source dialog lets the
        // user pick one.
        if (invoice.pricebook_ids.size() > 1) {
          showLineItemSourceDialog();
        } else {
          chooser = PricebookChooser.newInstance(invoice.pricebook_ids.get(0));
          chooser.setListener(this);
          chooser.show(fm, TAG_CHOOSER);
        }
        break;
      case FREEFORM_ONLY:
        editor = LineItemEditor.getInstance(activeJob.is_quote);
        editor.setOnLineItemChangedListener(this);
        editor.show(fm, TAG_LINE_ITEM);
        break;
      case BOTH:
        showLineItemSourceDialog();
        break;
    }
  }

  @Override
  public void onItemEdited(LineItem item) {
    try {
      item.invoice = invoice;
      Daos.get(LineItem.class).update(item);
      // Puts the item back at its old position. For example, an item at index 2 of 5 is removed,
      // leaving 4, and is then inserted at index 2 again. If indexOf returns -1, the item is
      // appended.
      int index  = lineItems.indexOf(item);
      lineItems.remove(item);
      if (index < 0 || index > lineItems.size()) {
        index = lineItems.size();
      }
      lineItems.add(index, item);
      syncingItems.add(item);
      // Items that already have a remote id get a new InvoiceUpdate and LineItemUpdate. Items that
      // were never synced instead have their existing pending updates, matched by local_id,
      // rewritten with the new values.
      if (item.remote_id != null) {
        InvoiceUpdate invoiceUpdate = InvoiceUpdate.from(invoice, Arguments.getJobId(getArguments()), false, false);
        Daos.get(InvoiceUpdate.class).create(invoiceUpdate);
        LineItemUpdate update = LineItemUpdate.from(item, invoiceUpdate);
        Daos.get(LineItemUpdate.class).createOrUpdate(update);
      } else {
        QueryBuilder<LineItemUpdate, Long> qb = Daos.get(LineItemUpdate.class).queryBuilder();
        qb.where().eq("local_id", item.id);
        List<LineItemUpdate> list = Daos.get(LineItemUpdate.class).query(qb.prepare());
        if (list.size() > 0) {
          for (LineItemUpdate li : list) {
            Daos.get(LineItemUpdate.class).refresh(li);
            li.updateFrom(item);
            Daos.get(LineItemUpdate.class).update(li);
          }
        }

      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // The list is refreshed before the totals are recomputed, and both still happen when the
    // database write failed.
    InvoiceListAdapter iA = (InvoiceListAdapter)((HeaderViewListAdapter)invoiceList.getAdapter()).getWrappedAdapter();
    iA.refresh();
    try {
      updateTotals(invoice);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onItemCreated(LineItem item) {
    item.invoice = invoice;
    LineItem resultItem = null;
    try {
      // createIfNotExists returns the stored row, and that row is what the pending LineItemUpdate
      // is built from. The list itself gets the item that was passed in.
      resultItem = Daos.get(LineItem.class).createIfNotExists(item);
    } catch (SQLException e) {
    }
    lineItems.add(item);
    syncingItems.add(item);
    try {
      InvoiceUpdate invoiceUpdate = InvoiceUpdate.from(invoice, Arguments.getJobId(getArguments()), false, false);
      Daos.get(InvoiceUpdate.class).create(invoiceUpdate);
      LineItemUpdate li = LineItemUpdate.from(resultItem, invoiceUpdate);
      Daos.get(LineItemUpdate.class).create(li);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    try {
      updateTotals(invoice);
    } catch (Exception e) {
      e.printStackTrace();
    }

    InvoiceListAdapter iA = (InvoiceListAdapter)((HeaderViewListAdapter)invoiceList.getAdapter()).getWrappedAdapter();
    iA.refresh();
  }

  @Override
  public void onPricebookItemSelected(PricebookItem item) {
    // The new item starts at quantity 1, in requested_quantity for quotes and in actual_quantity
    // for jobs. It is marked as syncing before the database write.
    LineItem li = LineItem.fromPricebook(item, pricebookMode(invoice));
    if (activeJob.is_quote) {
      li.requested_quantity = 1.0;
    } else {
      li.actual_quantity = 1.0;
    }
    li.invoice = invoice;
    syncingItems.add(li);
    try {
      Daos.get(LineItem.class).create(li);
      lineItems.add(li);
      InvoiceUpdate invoiceUpdate = InvoiceUpdate.from(invoice, Arguments.getJobId(getArguments()), false, false);
      Daos.get(InvoiceUpdate.class).create(invoiceUpdate);
      LineItemUpdate lineItemUpdate = LineItemUpdate.from(li, invoiceUpdate);
      Daos.get(LineItemUpdate.class).create(lineItemUpdate);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    try {
      updateTotals(invoice);
    } catch (Exception e) {
      e.printStackTrace();
    }
    InvoiceListAdapter iA = (InvoiceListAdapter)((HeaderViewListAdapter)invoiceList.getAdapter()).getWrappedAdapter();
    iA.refresh();
  }

  @Override
  public void onListItemDeleteClicked(final int position) {
    // No changes are made while a sync is running.
    if (SyncState.isSyncRunning()) {
      return;
    }
    LineItem item = lineItems.get(position);
    try {
      // A synced item gets a delete record carrying its remote id. An item never synced instead
      // loses its pending LineItemUpdate rows and their parent InvoiceUpdate, so nothing about it
      // is sent.
      if (item.remote_id != null) {
        InvoiceUpdate invoiceUpdate = InvoiceUpdate.from(invoice, Arguments.getJobId(getArguments()), false, false);
        Daos.get(InvoiceUpdate.class).create(invoiceUpdate);
        LineItemUpdate update = LineItemUpdate.delete(item.remote_id, invoiceUpdate);
        Daos.get(LineItemUpdate.class).create(update);
      } else {
        QueryBuilder<LineItemUpdate, Long> qb = Daos.get(LineItemUpdate.class).queryBuilder();
        qb.where().eq("local_id", item.id);
        List<LineItemUpdate> list = Daos.get(LineItemUpdate.class).query(qb.prepare());
        if (list.size() > 0) {
          for (LineItemUpdate li : list) {
            Daos.get(LineItemUpdate.class).refresh(li);
            Daos.get(InvoiceUpdate.class).delete(li.invoice);
            Daos.get(LineItemUpdate.class).delete(li);
          }
        }
      }
      Daos.get(LineItem.class).delete(item);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // The item is removed from the list even when the database work above failed.
    lineItems.remove(position);
    try {
      updateTotals(invoice);
    } catch (Exception e) {
      e.printStackTrace();
    }

    InvoiceListAdapter iA = (InvoiceListAdapter)((HeaderViewListAdapter)invoiceList.getAdapter()).getWrappedAdapter();
    iA.refresh();
  }

  /**
   * Maps the invoice flags: pricebooks with must_use_pricebook give PRICEBOOK_ONLY, pricebooks
   * without it give BOTH, and no pricebooks give FREEFORM_ONLY.
   */
  private PricebookMode pricebookMode(Invoice invoice) {
    if (invoice.hasPricebooks()) {
      if (invoice.must_use_pricebook) {
        return PricebookMode.PRICEBOOK_ONLY;
      } else {
        return PricebookMode.BOTH;
      }
    } else {
      return PricebookMode.FREEFORM_ONLY;
    }
  }

  private class EditDescriptionOnClickListener implements View.OnClickListener {
    public void onClick(View v) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
      LayoutInflater factory = LayoutInflater.from(getActivity());
      View v2 = factory.inflate(R.layout.single_input_dialog, null);
      if (isQuote) {
        builder.setTitle(R.string.invoice_edit_quote_description);
      } else {
        builder.setTitle(R.string.invoice_edit_description);
      }
      final EditText input = (EditText) v2.findViewById(android.R.id.edit);
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      input.setSelectAllOnFocus(true);

      if (invoice.description != null) {
        input.setText(invoice.description);
      }

      builder.setView(v2);
      // OK stores the text, then queues an InvoiceUpdate with the third flag set, where the tax
      // edit sets the fourth, and then updates the invoice row. Cancelling leaves the description
      // unchanged.
      builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          invoice.description = input.getText().toString();
          try {
            InvoiceUpdate invoiceUpdate = InvoiceUpdate.from(invoice, Arguments.getJobId(getArguments()), true, false);
            Daos.get(InvoiceUpdate.class).create(invoiceUpdate);
            Daos.get(Invoice.class).update(invoice);
          } catch (SQLException e) {
            e.printStackTrace();
          }
          invoiceDescription.setText(invoice.description);
        }
      });

      AlertDialog dialog = builder.create();
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dialog.show();
    }
  }

  private class EditTaxRateOnClickListener implements View.OnClickListener {
    public void onClick(View v) {
      VWLog.logToAnswers(
        new VWCustomEvent("Edit Tax Rate Clicked").putAccountId(),
        App.get().getApplicationContext());
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
      builder.setTitle(R.string.invoice_edit_tax_rate);
      LayoutInflater factory = LayoutInflater.from(getActivity());
      View v2 = factory.inflate(R.layout.single_input_dialog, null);
      final EditText input = (EditText) v2.findViewById(android.R.id.edit);
      input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      input.setFilters(new InputFilter[] { new MoneyValueFilter(8, 2) });
      // Locale.US keeps a dot as the decimal separator so parseDouble can read the value back; 7.5
      // is shown as "7.50".
      input.setText(String.format(Locale.US, "%1.2f", invoice.tax_rate));
      input.setSelectAllOnFocus(true);

      builder.setView(v2);
      builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          VWLog.logToAnswers(
            new VWCustomEvent("Edit Tax Rate Finished").putAccountId().putResult("OK"),
            App.get().getApplicationContext());
          try {
            // The parsed rate is clamped to plus or minus 100000000, and text that cannot be
            // parsed, such as an empty field, sets the rate to 0.0.
            invoice.tax_rate = Double.parseDouble(input.getText().toString());
            if (invoice.tax_rate > 100000000) {
              invoice.tax_rate = 100000000;
            }
            if (invoice.tax_rate < -100000000) {
              invoice.tax_rate = -100000000;
            }
          } catch (NumberFormatException e) {
            invoice.tax_rate = 0.0;
          }
          try {
            // The flags here are the reverse of the description edit. The totals are recomputed
            // afterwards, which also starts a send.
            InvoiceUpdate invoiceUpdate = InvoiceUpdate.from(invoice, Arguments.getJobId(getArguments()), false, true);
            Daos.get(InvoiceUpdate.class).create(invoiceUpdate);
            Daos.get(Invoice.class).update(invoice);
          } catch (SQLException e) {
            e.printStackTrace();
          }
          try {
            updateTotals(invoice);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });

      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          VWLog.logToAnswers(
            new VWCustomEvent("Edit Tax Rate Finished").putAccountId().putResult("Cancelled"),
            App.get().getApplicationContext());
        }
      });

      AlertDialog dialog = builder.create();
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      dialog.show();
    }
  }

  public void showLineItemSourceDialog() {

    // Pricebooks are loaded by the invoice's pricebook_ids, so the menu follows the query's order
    // rather than the order of the ids.
    List<Pricebook> pricebooks = new ArrayList<Pricebook>();
    try {
      QueryBuilder<Pricebook, Long> qb = Daos.get(Pricebook.class).queryBuilder();
      qb.where().in("id", invoice.pricebook_ids);
      pricebooks.addAll(Daos.get(Pricebook.class).query(qb.prepare()));
    } catch (SQLException e) {
      e.printStackTrace();
    }
    List<String> stringList = new ArrayList<String>();

    // The freeform choice is listed first only when pricebooks are optional.
    if (!invoice.must_use_pricebook) {
      stringList.add(getString(R.string.invoice_item_freeform));
    }

    for (Pricebook pricebook : pricebooks) {
      stringList.add(getString(R.string.invoice_item_choose_from_pricebook, pricebook.name));
    }

    String[] items = stringList.toArray(new String[stringList.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        FragmentManager fm = getChildFragmentManager();
        // Converts the tapped row to a pricebook index. When pricebooks are optional, row 0 is
        // freeform and row 2 opens pricebooks.get(1); when they are mandatory, row 0 opens
        // pricebooks.get(0).
        int firstPricebook = invoice.must_use_pricebook ? 0 : 1;
        if (which < firstPricebook) {
          editor = LineItemEditor.getInstance(activeJob.is_quote);
          editor.setOnLineItemChangedListener(JobInvoiceFragment.this);
          editor.show(fm, TAG_LINE_ITEM);
        } else {
          long id = pricebooks.get(which - firstPricebook).id;
          chooser = PricebookChooser.newInstance(id);
          chooser.setListener(JobInvoiceFragment.this);
          chooser.show(fm, TAG_CHOOSER);
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

}
