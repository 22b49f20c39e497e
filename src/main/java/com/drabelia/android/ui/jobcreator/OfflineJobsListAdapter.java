/*
 * Binds a list of offline NewJob objects to rows. Each row shows the template name, the first
 * step's location, a pie of completed versus total steps, the planned start and duration, and a
 * job-type tag. Each row's delete icon hands its job to the DeleteJobListener given at
 * construction; the adapter itself never changes the list. The clock style is read once in the
 * constructor, so a change to the system 24-hour setting shows only in a newly built adapter.
 */
package com.drabelia.android.ui.jobcreator;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabelia.android.R;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.model.NewStep;
import com.drabelia.android.ui.component.JobPieChart;
import com.drabelia.android.util.TimeFunctions;

import java.util.List;

public class OfflineJobsListAdapter extends BaseAdapter {

    Context context;
    DeleteJobListener listener;
    List<NewJob> jobs;
    boolean want24Hour;

    public OfflineJobsListAdapter(Context context, List<NewJob> jobs, DeleteJobListener listener) {
        this.jobs = jobs;
        this.context = context;
        this.listener = listener;
        want24Hour = DateFormat.is24HourFormat(this.context);
    }

    @Override
    public int getCount() {
        return jobs.size();
    }

    @Override
    public NewJob getItem(int i) {
        return jobs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are the jobs' own ids, not list positions.
        return jobs.get(i).id;
    }

    @Override
    public View getView(int index, View recycledView, ViewGroup parent) {
        View view = recycledView;
        // Rows are inflated only when no recycled view is offered; the ViewHolder stored as the
        // tag spares repeating the findViewById lookups.
        if( view == null ) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.unsent_job_item_layout, parent, false);
            view.setTag(new ViewHolder(view));
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        final NewJob item = getItem(index);

        holder.title.setText(item.template_name);

        // Requires at least one step: next() on an empty collection throws NoSuchElementException.
        // Only the first step's location is shown.
        NewStep step = item.steps_attributes.iterator().next();
        if( step.getLocation() != null ) {
            holder.address.setText(step.getLocation().toString());
            holder.address.setVisibility(View.VISIBLE);
        }
        else {
            // Every field is set in both branches because a recycled row may still show the
            // previous job's values.
            holder.address.setVisibility(View.GONE);
        }

        holder.pie.setConfirmed(true);
        holder.pie.setSeen(true);
        holder.pie.setStepsTotal(item.steps_attributes.size());
        // Counts the steps that have a completed_at time; three steps with two completed give a
        // pie of 2 of 3.
        int stepsCompleted = 0;
        for (NewStep s: item.steps_attributes) {
            if(s.completed_at != null) stepsCompleted++;
        }
        holder.pie.setStepsCompleted(stepsCompleted);

        if( item.planned_start_at != null ) {
            // In 12-hour mode the am/pm suffix is appended; in 24-hour mode nothing is added.
            String startTimeOut = TimeFunctions.friendlyTime(item.planned_start_at, want24Hour)
                                + (want24Hour ? "" : TimeFunctions.friendlyTimeAmPm(item.planned_start_at, want24Hour));
            // The formatted resource string is parsed as HTML, so any markup in it is rendered
            // rather than shown as text.
            holder.startTime.setText(Html.fromHtml(context.getString(R.string.offline_job_start_time, startTimeOut)));
            holder.startTime.setVisibility(View.VISIBLE);
        }
        else {
            holder.startTime.setText(Html.fromHtml(context.getString(R.string.offline_job_start_time_not_set)));
            holder.startTime.setVisibility(View.VISIBLE);
        }

        if( item.planned_duration != null ) {
            String durationOut = TimeFunctions.formatDuration(item.planned_duration)
                    + " " + TimeFunctions.formatDurationUnit(item.planned_duration);
            holder.duration.setText(Html.fromHtml(context.getString(R.string.offline_job_duration, durationOut)));
            holder.duration.setVisibility(View.VISIBLE);
        }
        else {
            holder.duration.setVisibility(View.GONE);
        }

        // job type 1 is a quote, 2 a health and safety incident
        if( item.getJobType() == JobTemplateType.QUOTE ) {
            holder.jobType.setBackgroundResource(R.drawable.round_rect_quote_tag);
            holder.jobType.setText(R.string.job_type_quote);
        }
        else if( item.getJobType() == JobTemplateType.INCIDENT) {
            holder.jobType.setBackgroundResource(R.drawable.round_rect_incident_tag);
            holder.jobType.setText(R.string.job_type_health_and_safety);
        }
        else {
            // Any type that is neither QUOTE nor INCIDENT gets the plain job tag.
            holder.jobType.setBackgroundResource(R.drawable.round_rect_job_tag);
            holder.jobType.setText(R.string.job_type_job);
        }

        // A new listener on every bind ties the button to the job now in this row, not to the job
        // the recycled view showed before.
        holder.deleteButton.setOnClickListener(new DeleteButtonOnClickListener(item));
        return view;
    }

    private class DeleteButtonOnClickListener implements View.OnClickListener {
        private final NewJob item;

        public DeleteButtonOnClickListener(NewJob item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            listener.deleteJob(item);
        }
    }

    /**
     * Caches a row's child views; it is built once per inflated row and kept in the view's tag.
     */
    private class ViewHolder {
        public TextView title;
        public TextView address;
        public TextView startTime;
        public TextView duration;
        public TextView jobType;
        public JobPieChart pie;
        public ImageView deleteButton;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.unsent_job_template_name);
            address = (TextView) view.findViewById(R.id.unsent_job_address);
            startTime = (TextView) view.findViewById(R.id.unsent_job_start_time);
            duration = (TextView) view.findViewById(R.id.unsent_job_duration);
            jobType = (TextView) view.findViewById(R.id.unsent_job_job_type);
            pie = (JobPieChart) view.findViewById(R.id.unsent_job_pie);
            deleteButton = (ImageView) view.findViewById(R.id.unsent_job_delete_button);
        }
    }

    /**
     * Called from a row's delete button with that row's job.
     */
    public interface DeleteJobListener {
        public void deleteJob(NewJob job);
    }
}
