/*
 * Dialog that runs a remote asset search and lets the user pick one result. Pressing the keyboard
 * search action restarts a loader with the query in a Bundle. The loader calls the REST service on
 * a background thread and hands the list to onLoadFinished, which fills the list view and sets the
 * empty-view text. Tapping a row passes the result to the listener from setListener, then destroys
 * the loader and dismisses the dialog. The loader belongs to the activity's LoaderManager under a
 * fixed id, so it is destroyed both on selection and on cancel.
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
import com.drabelia.android.model.AssetSearchResult;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.dialog.VworkDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;

public class AssetRemoteSearchDialogFragment extends VworkDialogFragment implements
        LoaderManager.LoaderCallbacks<List<AssetSearchResult>> {

    /**
     * Id under which the loader is registered with the activity's LoaderManager; the init, restart
     * and destroy calls all use it, so it must not clash with other loaders in that activity.
     */
    private static final int LOADER_ID = 100;

    @BindView(R.id.asset_list_search_dialog) TextView filterTextView;
    @BindView(R.id.asset_list_dialog_fragment_list_view) ListView assetList;
    @BindView(R.id.asset_list_dialog_fragment_empty) TextView emptyText;

    /**
     * Optional; when it is null, a tapped row only closes the dialog.
     */
    private OnAssetSearchItemSelectedListener listener;
    /**
     * Replaced on every non-null load result and null until the first one arrives, which is why
     * item clicks check it.
     */
    AssetSearchResultListAdapter adapter;


    public void setListener(OnAssetSearchItemSelectedListener listener) {
        this.listener = listener;
    }

    public static AssetRemoteSearchDialogFragment newInstance() {
        AssetRemoteSearchDialogFragment fragment = new AssetRemoteSearchDialogFragment();
        Bundle arg = new Bundle();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with null args, so the first load yields an empty list without a network call
        // until a search is run.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.title_search_asset);

        View mainView = inflater.inflate(R.layout.asset_list_dialog_fragment, container, false);
        ButterKnife.bind(this, mainView);

        // The empty view takes the list's place whenever the adapter has no rows, and shows the
        // status text set in onLoadFinished.
        assetList.setEmptyView(emptyText);

        assetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A selection is reported only when both exist, but the dialog closes either way.
                if (listener != null && adapter != null) {
                    AssetSearchResult result = adapter.getItem(position);
                    listener.onAssetSearchItemSelected(result);
                }
                // The loader lives in the activity's LoaderManager, so it must be destroyed here
                // or it would outlive the dialog.
                getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
                dismiss();
            }
        });

        filterTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a query; returning false for other
                // actions leaves them to default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch(textView.getText());
                    return true;
                }
                return false;
            }
        });

        return mainView;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling by back press or an outside tap also releases the activity-owned loader, as
        // the item click path does.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
        super.onCancel(dialogInterface);
    }

    private void startSearch(CharSequence text) {
        Bundle queryBundle = new Bundle();
        // This key must match the one loadInBackground reads.
        queryBundle.putString("search_query", String.valueOf(text));
        // restartLoader drops any load in progress and builds a new loader through onCreateLoader
        // with this bundle.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, queryBundle, this);
    }

    @Override public Loader<List<AssetSearchResult>> onCreateLoader(int id, Bundle args) {
        // args is null for the first initLoader call and holds the query after each search.
        return new AssetSearchAsyncTaskLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<AssetSearchResult>> loader, List<AssetSearchResult> search_results) {
        // Null means the network call failed inside the loader; the previous adapter stays in
        // place, and the error text shows only while the list is empty.
        if (search_results == null) {
            emptyText.setText(R.string.asset_remote_search_network_error);
        } else {
            adapter = new AssetSearchResultListAdapter(getActivity(), search_results);
            assetList.setAdapter(adapter);

            // An empty query field means no search has run, so no message is shown; otherwise an
            // empty list means nothing matched.
            if (StringUtils.isEmpty(filterTextView.getText())) {
                emptyText.setText("");
            } else {
                emptyText.setText(R.string.asset_remote_search_no_results);
            }
        }
    }

    @Override public void onLoaderReset(Loader<List<AssetSearchResult>> loader) {

    }

    public interface OnAssetSearchItemSelectedListener {
        void onAssetSearchItemSelected(AssetSearchResult selected);
    }

    /**
     * Static, so it holds no implicit reference to the fragment, only the context and the query
     * bundle.
     */
    static class AssetSearchAsyncTaskLoader extends AsyncTaskLoader<List<AssetSearchResult>> {

        private final Bundle args;

        public AssetSearchAsyncTaskLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override protected void onStartLoading() {
            // Loads on every start; no result is cached, so each start repeats the network call.
            forceLoad();
        }

        @Override public List<AssetSearchResult> loadInBackground() {
            // Null args come from the first registration and give an empty list without contacting
            // the server.
            if (args == null) {
                return new ArrayList<>();
            } else {
            try {
                // Runs on a background thread and sends the stored access token together with the
                // query to the asset search call.
                return VworkServiceInstance.get().getAssetsSearch(App.prefs().getAccessToken(),
                    args.getString("search_query"));
            } catch (RetrofitError ex) {
                FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(ex));
                // The failure is first recorded to Crashlytics; returning null tells
                // onLoadFinished to show the network error text.
                return null;
            }
            }
        }
    }
}
