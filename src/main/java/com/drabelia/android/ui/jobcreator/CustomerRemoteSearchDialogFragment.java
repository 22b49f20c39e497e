/*
 * Shows a dialog where the user types a customer query, runs it against the remote customer search
 * in a background loader, lists the results and passes the tapped result to a listener. Pressing
 * the keyboard search action calls startSearch, which restarts the loader with the query in a
 * bundle. The loader thread calls the REST service, and onLoadFinished puts a new adapter on the
 * list. The loader is registered with the hosting activity's loader manager, so the dialog's exit
 * paths destroy it themselves.
 */
package com.drabelia.android.ui.jobcreator;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.CustomerSearchResult;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;

public class CustomerRemoteSearchDialogFragment extends VworkDialogFragment implements
  LoaderManager.LoaderCallbacks<List<CustomerSearchResult>> {

  /**
   * Key of the one loader this dialog uses in the activity-wide loader manager. It must not match
   * another loader ID the activity uses, or init and restart would act on that loader.
   */
  private static final int LOADER_ID = 100;

  @BindView(R.id.customer_list_dialog_fragment_list_view)
  ListView customerList;

  @BindView(R.id.customer_list_dialog_fragment_empty)
  TextView emptyText;

  @BindView(R.id.customer_list_search_dialog)
  TextView filterTextView;

  CustomerSearchResultListAdapter adapter;

  /**
   * Plain field set by setListener and not stored in the arguments. A dialog the system recreates
   * starts with it null, and an item click then only dismisses.
   */
  private OnCustomerSearchItemSelectedListener listener;

  public void setListener(OnCustomerSearchItemSelectedListener listener) {
    this.listener = listener;
  }

  public static CustomerRemoteSearchDialogFragment newInstance() {
    CustomerRemoteSearchDialogFragment fragment = new CustomerRemoteSearchDialogFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts with null args. The loader returns an empty list for null args without a network
    // call, so the list starts empty.
    getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    getDialog().setTitle(R.string.title_search_customer);
    View view = inflater.inflate(R.layout.customer_list_dialog_fragment, container, false);
    ButterKnife.bind(this, view);

    customerList.setEmptyView(emptyText);

    customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter stays null until the first load finishes, and the listener may never have been
        // set.
        if (listener != null && adapter != null) {
          CustomerSearchResult item = adapter.getItem(position);
          listener.onCustomerSearchItemSelected(item);
        }
        // The loader belongs to the activity, not the dialog, so it is dropped before dismissing.
        // dismiss does not trigger onCancel, which is why this path does the cleanup itself.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
        dismiss();
      }
    });

    filterTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          startSearch(v.getText());
          return true;
        }
        return false;
      }
    });

    return view;
  }



  @Override
  public void onCancel(DialogInterface dialog) {
    // Back press or a touch outside ends here. The loader is dropped so no result is delivered to
    // the closed dialog.
    getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
    super.onCancel(dialog);
  }

  private void startSearch(CharSequence query) {
    Bundle bundle = new Bundle();
    // The query is stored under the key search_query, the same key loadInBackground reads.
    bundle.putString("search_query", String.valueOf(query));

    // restartLoader, not initLoader, so each search discards the previous loader and its result
    // and runs again with the new bundle.
    getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
  }

  @Override
  public Loader<List<CustomerSearchResult>> onCreateLoader(int id, Bundle args) {
    return new CustomerSearchAsyncTaskLoader(getActivity(), args);
  }

  @Override
  public void onLoadFinished(Loader<List<CustomerSearchResult>> loader, List<CustomerSearchResult> data) {
    // Null is the loader's signal that the request failed. Only the empty-view text changes, and
    // any adapter from an earlier search stays on screen.
    if (data == null) {
      emptyText.setText(R.string.customer_remote_search_network_error);
    } else {
        adapter = new CustomerSearchResultListAdapter(getActivity(), data);
        customerList.setAdapter(adapter);

        // The empty view appears only when the new adapter has no rows. With no query typed it
        // stays blank; otherwise it shows the no-results message.
        if (StringUtils.isEmpty(filterTextView.getText())) {
          emptyText.setText("");
        } else {
          emptyText.setText(R.string.customer_remote_search_no_results);
        }
      }
  }

  @Override
  public void onLoaderReset(Loader<List<CustomerSearchResult>> loader) { }

  static class CustomerSearchAsyncTaskLoader extends AsyncTaskLoader<List<CustomerSearchResult>> {

    private final Bundle args;

    public CustomerSearchAsyncTaskLoader(Context context, Bundle args) {
      super(context);
      this.args = args;
    }

    @Override
    protected void onStartLoading() {
      // Forces a load every time loading starts, so the query is run again rather than a held
      // result being reused.
      forceLoad();
    }

    @Override
    public List<CustomerSearchResult> loadInBackground() {
      // Null args come from the initLoader call in onCreate. There is no query yet, so an empty
      // list is returned without touching the network.
      if (args == null) {
        return new ArrayList<CustomerSearchResult>();
      }

      try {
        return VworkServiceInstance.get().getCustomersSearch(App.prefs().getAccessToken(), args.getString("search_query"));
      } catch (RetrofitError error) {
        // The failure is reported to Crashlytics and null is returned, which onLoadFinished turns
        // into the network-error message.
        FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(error));
        return null;
      }
    }
  }

  public interface OnCustomerSearchItemSelectedListener {
    void onCustomerSearchItemSelected(CustomerSearchResult searchResult);
  }
}
