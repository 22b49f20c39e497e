/*
 * Lists job search results for the query passed under "QUERY" in the arguments and opens the
 * chosen job. onCreate asks the app's search content provider for suggestions matching the query.
 * onCreateView shows each row's two suggestion text columns, or a message naming the query when
 * there are none. The cursor lives in a field from onCreate until onDestroy closes it.
 */
package com.drabelia.android.ui.dialog;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.R;
import com.drabelia.android.ui.MainActivity;

public class SearchResultsDialogFragment extends VworkDialogFragment {

    @BindView(R.id.job_search_result_list) ListView list;

    private Cursor mCursor;
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        query = getArguments().getString("QUERY");
        Uri uri = Uri.parse("content://com.drabelia.android.search/search_suggest_query");
        // Runs once, before the view exists; the adapter built in onCreateView reads this cursor,
        // so onCreate must come first.
        mCursor = getActivity().getContentResolver().query(uri, new String[0], " ?", new String[]{query}, "ASC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.job_details_search_result_fragment, container, false);
        getDialog().setTitle("Search Results");

        ButterKnife.bind(this, root);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.job_search_result_layout, mCursor,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2},
                new int[]{R.id.text1, R.id.text2});
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The id is the cursor row's _id, which CursorAdapter requires; for row 42 the job
                // URI ends in /job/42 and opens in MainActivity.
                intent.setData(Uri.parse(String.format("content://com.drabelia.android.search/job/%d", id)));
                intent.setClass(getActivity(), MainActivity.class);
                getActivity().startActivity(intent);
                dismiss();
            }
        });

        TextView empty = root.findViewById(R.id.job_search_result_empty);
        empty.setText(getResources().getString(R.string.job_search_no_results, query));
        list.setEmptyView(empty);

        return root;
    }

    @Override
    public void onDestroy() {
        // A ContentResolver query can return null, hence the check; closing here frees the cursor
        // the adapter was reading.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onDestroy();
    }
}
