package com.drabelia.android.ui.adapter;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobDependency;
import com.drabelia.android.model.JobListHeader;
import com.drabelia.android.model.JobListItem;
import com.drabelia.android.ui.component.JobPieChart;
import com.drabelia.android.ui.jobcreator.JobTemplateType;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.TimeFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JobRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_JOB = 2;

    private List<JobListItem> items;
    private Context context;

    private boolean want24Hour;
    private PrefsHelper prefs;
    private JobListActionListener jobListActionListener;

    private HashSet<String> permissions = null;

    public JobRecyclerAdapter(Context ctx, List<JobListItem> items) {
        this.items = items;
        this.context = ctx;
        this.want24Hour = android.text.format.DateFormat.is24HourFormat(ctx);
        this.prefs = new PrefsHelper(ctx);
        permissions = prefs.getUserPermissions();

        setHasStableIds(true);
    }

    public JobRecyclerAdapter(Context context) {
        this(context, new ArrayList<JobListItem>());
    }

    public void sortItems() {
        Collections.sort(items, new Comparator<JobListItem>() {
            @Override
            public int compare(JobListItem o1, JobListItem o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });
        Collections.sort(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.job_list_header, parent, false);
            return new HeaderViewHolder(v);
        }
        if (viewType == TYPE_JOB) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.job_list_job_row, parent, false);
            return new JobViewHolder(v);
        }
        throw new IllegalArgumentException("Invalid view type");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_JOB) {
            bindJob((JobViewHolder) holder, position);
        } else if (getItemViewType(position) == TYPE_HEADER) {
            bindHeader((HeaderViewHolder) holder, position);
        } else {
            throw new IllegalArgumentException("Invalid view type");
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Job) {
            return TYPE_JOB;
        }
        if (items.get(position) instanceof JobListHeader) {
            return TYPE_HEADER;
        }
        throw new IllegalArgumentException("Invalid view type");
    }

    private void bindHeader(HeaderViewHolder holder, int position) {
        JobListHeader header = (JobListHeader) items.get(position);
        holder.text.setText(TimeFunctions.relativeDate(header.getOrderingDate(), context));
    }

    private void bindJob(final JobViewHolder holder, int position) {
        final Job job = (Job) items.get(position);

        holder.cardBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jobListActionListener != null) {
                    jobListActionListener.onJobClicked(job, holder);
                }
            }
        });

        holder.progress.setStepsTotal(job.getStepCount());
        holder.progress.setStepsCompleted(job.getCompletedStepCount());
        holder.progress.setSeen(job.opened);
        holder.progress.setUpdated(job.updated);
        holder.progress.setCanceled(job.is_canceled);

        if (showAcceptDecline(job)) {
            holder.buttonsContainer.setVisibility(View.VISIBLE);
        	holder.progress.setConfirmed(false);
        	holder.acceptDeclineContainer.setVisibility(View.VISIBLE);
        } else {
        	holder.progress.setConfirmed(true);
        	holder.acceptDeclineContainer.setVisibility(View.GONE);
        }
        holder.progress.invalidate();

        String label1 = JobLabelFormatter.format(job.label_1, context);
        String label2 = JobLabelFormatter.format(job.label_2, context);
        String label3 = JobLabelFormatter.format(job.label_3, context);

        holder.label1.setText(label1);
        holder.label2.setText(label2);
        holder.label3.setText(label3);

        if (TextUtils.isEmpty(label2)) {
            holder.label2.setVisibility(View.GONE);
        } else {
            holder.label2.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(label3)) {
            holder.label3.setVisibility(View.GONE);
        } else {
            holder.label3.setVisibility(View.VISIBLE);
        }

        Date startTime = job.getDisplayStartTime();
        holder.startTimeLabel.setText(
                TimeFunctions.friendlyTime(startTime, want24Hour) + (want24Hour ? "" : TimeFunctions.friendlyTimeAmPm(startTime, want24Hour)));

    	holder.plannedDurationLabel.setText(TimeFunctions.formatDuration(job.getDisplayDuration()) + " " +
                TimeFunctions.formatDurationUnit(job.getDisplayDuration()));

        if (job.completionDeadline != null && !job.isCompleted()) {
            holder.deadlineLabel.setVisibility(View.VISIBLE);
            holder.deadlineLabel.setText("Due: " + TimeFunctions.friendlyTime(job.completionDeadline, want24Hour) +
                (want24Hour ? "" : TimeFunctions.friendlyTimeAmPm(job.completionDeadline,
                    want24Hour)) + ", " + TimeFunctions.formatDate(context, job.completionDeadline));

            if (TimeFunctions.isToday(job.completionDeadline) || TimeFunctions.isInPast(job.completionDeadline)) {
                holder.cardBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.red_50));
            } else {
                holder.cardBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }

        } else {
            holder.deadlineLabel.setVisibility(View.GONE);
            holder.cardBackground.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }


        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jobListActionListener != null) {
                    jobListActionListener.acceptJobClicked(job, holder);
                }
            }
        });
        holder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jobListActionListener != null) {
                    jobListActionListener.declineJobClicked(job, holder);
                }
            }
        });

        // Job type 1 is a quote, 2 is a health and safety incident
        if (job.getJobType() == JobTemplateType.QUOTE) {
            holder.acceptButton.setText(R.string.accept_quote_button_text);
            holder.declineButton.setText(R.string.decline_quote_button_text);
            holder.jobType.setBackgroundResource(R.drawable.round_rect_quote_tag);
            holder.jobType.setText(R.string.job_type_quote);
            holder.jobType.setVisibility(View.VISIBLE);
        } else if (job.getJobType() == JobTemplateType.INCIDENT) {
            holder.acceptButton.setText(R.string.accept_incident_button_text);
            holder.declineButton.setText(R.string.decline_incident_button_text);
            holder.jobType.setBackgroundResource(R.drawable.round_rect_incident_tag);
            holder.jobType.setText(R.string.job_type_health_and_safety);
            holder.jobType.setVisibility(View.VISIBLE);
        } else {
            holder.acceptButton.setText(R.string.accept_job_button_text);
            holder.declineButton.setText(R.string.decline_job_button_text);
            holder.jobType.setVisibility(View.GONE);
        }

        if (showUnpause(job)) {
            holder.buttonsContainer.setVisibility(View.VISIBLE);
            holder.unpauseContainer.setVisibility(View.VISIBLE);
            holder.unpauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (jobListActionListener != null) {
                        jobListActionListener.unpauseJobClicked(job, holder);
                    }
                }
            });

            if (job.paused_at == null) {
                holder.unpauseText.setVisibility(View.GONE);
            } else {
                holder.unpauseText.setVisibility(View.VISIBLE);
                holder.unpauseText.setText(context.getString(R.string.job_list_paused_with_date,
                        DateUtils.formatSameDayTime(job.paused_at.getTime(),
                                System.currentTimeMillis(),
                                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)));
            }
        } else {
            holder.unpauseContainer.setVisibility(View.GONE);
        }

        if (job.is_canceled) {
            // A canceled job can't be acted on, so its action buttons are hidden
            holder.canceledContainer.setVisibility(View.VISIBLE);
            holder.canceledText.setVisibility(View.VISIBLE);
            holder.buttonsContainer.setVisibility(View.GONE);

            holder.canceledText.setText(context.getString(R.string.cant_do_shit_to_canceled_job));
        } else {
            holder.canceledContainer.setVisibility(View.GONE);
        }

        if (job.hasUnmetDependencies()) {
            List<JobDependency> deps = job.getUnmetDependencies();

            holder.buttonsContainer.setVisibility(View.VISIBLE);
            holder.dependencyText.setVisibility(View.VISIBLE);

            if (deps.size() == 1) {
                JobDependency dep = deps.get(0);
                holder.dependencyText.setText(context.getString(R.string.single_unmet_dependency, dep.worker_name, dep.dependent_on));
            } else {
                holder.dependencyText.setText(context.getString(R.string.multiple_unmet_dependencies, deps.size()));
            }

        } else {
            holder.dependencyText.setVisibility(View.GONE);
        }
    }

    public JobListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void add(Job job) {
        items.add(job);
        sortItems();
        int indexOfJob = items.indexOf(job);

        synchronizeHeaders();
        notifyDataSetChanged();
    }

    public void add(Job job, int position) {
        items.add(position, job);
        notifyItemInserted(position);

        if (synchronizeHeaders()) {
            notifyDataSetChanged();
        }
    }

    public void remove(Job job) {
        int pos = items.indexOf(job);
        items.remove(pos);

        notifyItemRemoved(pos);

        if (synchronizeHeaders()) {
            notifyDataSetChanged();
        }
    }


    public void update(Job job) {
        int i;
        for (i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(job._id)) {
                break;
            }
        }
        if (i == items.size()) {
            i = -1;
        }

        if (i == -1) {
            add(job);
        } else {
            items.remove(i);
            items.add(job);
            sortItems();
            int newIndex = items.indexOf(job);
            ConditionalLog.i("JobRecyclerAdapter", "Moving job %d from position %d to %d", job._id, i, newIndex);
        }
        synchronizeHeaders();
        notifyDataSetChanged();
    }

    public void removeById(Long jobId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(jobId)) {
                ConditionalLog.i("JobRecyclerAdapter", "Removing job %d from position %d", jobId, i);
                items.remove(i);
                synchronizeHeaders();
                notifyDataSetChanged();
                break;
            }
        }
    }

    public JobListActionListener getJobListActionListener() {
        return jobListActionListener;
    }

    public void setJobListActionListener(JobListActionListener jobListActionListener) {
        this.jobListActionListener = jobListActionListener;
    }

    public void setData(List<Job> jobs) {
        items.clear();
        items.addAll(jobs);
        synchronizeHeaders();
        sortItems();

        notifyDataSetChanged();
    }

    /**
     * Synchronize headers with jobs. Should be called after adding or removing
     * jobs.
     * 
     * @return True if list was modified, false otherwise.
     */
    private boolean synchronizeHeaders() {
        Set<JobListHeader> newHeaders = new HashSet<JobListHeader>();
        Set<JobListHeader> currentHeaders = new HashSet<JobListHeader>();

        // Collect the existing headers and the day headers the jobs need
        for (JobListItem i : items) {
            if (i instanceof JobListHeader) {
                currentHeaders.add((JobListHeader) i);
            } else if (i instanceof Job) {
                JobListHeader h = new JobListHeader(TimeFunctions.startOfDay(i.getOrderingDate()));
                newHeaders.add(h);
            }
        }
        if (newHeaders.equals(currentHeaders)) {
            return false;
        }

        // Work out which headers to remove and which to add
        Set<JobListHeader> removed = new HashSet<JobListHeader>(currentHeaders);
        removed.removeAll(newHeaders);
        Set<JobListHeader> added = new HashSet<JobListHeader>(newHeaders);
        added.removeAll(currentHeaders);

        items.removeAll(removed);
        items.addAll(added);
        sortItems();
        return true;
    }

    public interface JobListActionListener {
        void acceptJobClicked(Job job, JobViewHolder holder);
        void declineJobClicked(Job job, JobViewHolder holder);
        void unpauseJobClicked(Job job, JobViewHolder holder);

        void onJobClicked(Job job, JobViewHolder holder);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.job_list_header_text)
        public TextView text;

        public HeaderViewHolder(View v) {
            super(v);

            ButterKnife.bind(this, v);
        }
    }

    public static class JobViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.job_row_label_1)
        public TextView label1;
        @BindView(R.id.job_row_label_2)
        public TextView label2;
        @BindView(R.id.job_row_label_3)
        public TextView label3;
        @BindView(R.id.job_row_start_time)
        public TextView startTimeLabel;
        @BindView(R.id.job_row_planned_duration)
        public TextView plannedDurationLabel;
        @BindView(R.id.job_row_deadline)
        public TextView deadlineLabel;
        @BindView(R.id.job_row_accept_decline_container)
        public ViewGroup acceptDeclineContainer;
        @BindView(R.id.job_row_accept_button)
        public Button acceptButton;
        @BindView(R.id.job_row_decline_button)
        public Button declineButton;
        @BindView(R.id.job_progress_pie)
        public JobPieChart progress;
        @BindView(R.id.job_row_job_type)
        public TextView jobType;

        @BindView(R.id.job_row_unpause_container)
        public ViewGroup unpauseContainer;
        @BindView(R.id.job_row_unpause_button)
        public View unpauseButton;
        @BindView(R.id.job_row_paused_status)
        public TextView unpauseText;

        @BindView(R.id.job_row_buttons_container)
        public ViewGroup buttonsContainer;

        @BindView(R.id.job_row_card)
        public CardView cardBackground;

        @BindView(R.id.job_row_dependency_text)
        public TextView dependencyText;


        @BindView(R.id.job_canceled_container)
        public ViewGroup canceledContainer;
        @BindView(R.id.job_row_canceled_text)
        public TextView canceledText;

        public Job job;

        public JobViewHolder(View v) {
            super(v);

            ButterKnife.bind(this, v);
        }
    }

    /**
     * The "Accept/Decline" buttons are shown only when the logged-in user has
     * the confirm_job permission and the job is not yet accepted.
     * 
     * @return Whether or not the "Accept/Decline" buttons should be visible
     *         on the given job list row.
     */
    public boolean showAcceptDecline(Job job) {
        if (permissions.contains("confirm_job")) {
            return !"accepted".equals(job.confirmation);
        }
        return false;
    }

    public boolean showUnpause(Job job) {
        return job.is_paused;
    }

    public void hideButtons(final JobViewHolder holder, final Animator.AnimatorListener listener) {
        holder.buttonsContainer.setVisibility(View.GONE);
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }
}
