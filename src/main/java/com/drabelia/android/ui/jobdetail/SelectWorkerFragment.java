/*
 * Dialog that lists workers a job can be reassigned to and reports the chosen one through a
 * listener. getInstance packs group ids, tag ids and planned start into the arguments, onCreate
 * unpacks them, onCreateView inflates and binds the views, and onResume runs the queries, filters
 * and fills the list. Workers come from the chosen groups, or from everyone when no group is
 * given, and both paths leave out the current user. TagUtil then narrows them by the required tags
 * and the planned start. A tap hands the row id to the listener and closes the dialog.
 */
package com.drabelia.android.ui.jobdetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.GroupDao;
import com.drabelia.android.db.dao.WorkerDao;
import com.drabelia.android.model.Group;
import com.drabelia.android.model.Worker;
import com.drabelia.android.ui.dialog.VworkDialogFragment;
import com.drabelia.android.util.Bundles;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.TagUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectWorkerFragment extends VworkDialogFragment {
    @BindView(R.id.reassign_select_worker_list) ListView list;
    @BindView(R.id.reassign_tag_info) TextView tagInfo;

    /**
     * Replaced on each onResume, first by the query result and then by the tag-filtered list,
     * which may be null.
     */
    List<Worker> workers;
    List<Long> tagIds;
    List<Long> group_ids;
    Date plannedStartAt;
    /**
     * Held only in this field, not in the arguments; with no listener set, a tap just closes the
     * dialog.
     */
    private WorkerSelectedListener listener;

    public interface WorkerSelectedListener {
        void onWorkerSelected(long worker_id);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show/hide the tagInfo text as appropriate
        if (tagIds != null && !tagIds.isEmpty()) {
            tagInfo.setVisibility(View.VISIBLE);
        } else {
            tagInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_select_worker, container, false);
        ButterKnife.bind(this, root);

        // Requires the fragment to be shown as a dialog, since getDialog returns null otherwise.
        getDialog().setTitle(R.string.reassign_select_worker_title);
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments all three fields stay null, which onResume treats as no group
            // restriction and no tag text.
            tagIds = Bundles.getLongList("tagIds", getArguments());
            group_ids = Bundles.getLongList("groups", getArguments());
            plannedStartAt = Bundles.getDate("plannedStartAt", getArguments());
        }
    }

    public void setListener(WorkerSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        PrefsHelper prefsHelper = new PrefsHelper(getActivity());
        try {
            WorkerDao workers_dao = Daos.get(Worker.class);
            GroupDao groups_dao = Daos.get(Group.class);

            if (group_ids != null && !group_ids.isEmpty()) {
                // Selected one or more Company Groups
                QueryBuilder<Group, Long> groups_query = groups_dao.queryBuilder();
                groups_query.where().in("id", group_ids);

                List<Group> groups = groups_dao.query(groups_query.prepare());
                // A set merges members shared by several groups, so groups with members {1,2} and
                // {2,3} give ids {1,2,3} and each worker appears once.
                Set<Long> ids = new HashSet<>();
                for (Group group : groups) ids.addAll(group.user_ids);

                QueryBuilder<Worker, Long> query = workers_dao.queryBuilder();
                query.where()
                        .ne("id", prefsHelper.getUserId())
                        .and()
                        .in("id", ids);
                query.orderByRaw("name COLLATE NOCASE");
                workers = workers_dao.query(query.prepare());
            } else {
                // Selected All Workers
                QueryBuilder<Worker, Long> query = workers_dao.queryBuilder();
                query.where().ne("id", prefsHelper.getUserId());
                query.orderByRaw("name COLLATE NOCASE");
                workers = workers_dao.query(query.prepare());
            }

            // Warn the user how many tags they need to match if applicable
            if (tagIds != null && !tagIds.isEmpty()) {
                int count = tagIds.size();
                // The tag count both picks the plural form and fills the placeholder.
                tagInfo.setText(getResources().getQuantityString(R.plurals.reassign_required_tags, count, tagIds.size()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // On a query failure the dialog closes and returns early, so neither an adapter nor a
            // click listener is set.
            dismiss();
            return;
        }

        // Filter the list of workers to those that match the required tagIds.
        workers = TagUtil.findMatchingWorkers(workers, tagIds, plannedStartAt);
        // A null filter result leaves the list without an adapter, though the click listener below
        // is still attached.
        if (workers != null) {
            // Sort the workers by name for presentation here.
            Collections.sort(workers,
                    new Comparator<Worker>() {
                        @Override
                        public int compare(Worker o1, Worker o2) {
                            // This comparison ignores case, so "bob" sorts before "Zoe".
                            return o1.name.compareToIgnoreCase(o2.name);
                        }
                    }
            );
            list.setAdapter(new WorkerListAdapter(getActivity(), workers));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // id is the adapter's row id for the clicked position, passed on as the worker
                    // id.
                    listener.onWorkerSelected(id);
                }

                // Close the fragment...
                dismiss();
            }
        });
    }

    /**
     * groups may be null or empty to mean all workers; the listener is not part of the arguments
     * and must be set with setListener.
     */
    public static SelectWorkerFragment getInstance(ArrayList<Long> groups, List<Long> tagIds, Date plannedStartAt) {
        SelectWorkerFragment frag = new SelectWorkerFragment();
        Bundle args = new Bundle();
        Bundles.putLongList("tagIds", tagIds, args);
        Bundles.putLongList("groups", groups, args);
        Bundles.putDate("plannedStartAt", plannedStartAt, args);
        frag.setArguments(args);
        return frag;
    }
}
