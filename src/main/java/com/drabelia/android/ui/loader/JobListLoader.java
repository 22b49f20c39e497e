/*
 * Background loader that gathers the job list screen's data into a JobLists: visible jobs in a
 * date window picked by the time filter, new jobs for the current user, and counts of job,
 * incident and quote templates. It listens on the app event bus between start and reset, and each
 * finished sync marks the content changed so a fresh load follows. The last result is cached and
 * redelivered on restart. Query failures leave empty job lists instead of throwing.
 */
package com.drabelia.android.ui.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.util.PrefsHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class JobListLoader extends AsyncTaskLoader<JobLists> {
    private static final String TAG = "JobListLoader";
    /**
     * Last delivered result, which onStartLoading redelivers without querying again.
     */
    private JobLists data;
    /**
     * Guards the bus, so the loader registers once per start and unregisters only if it
     * registered.
     */
    private boolean registered = false;

    public JobListLoader(Context context) {
        super(context);
    }

    @Subscribe
    public void onSyncCompleted(SyncFinishedEvent event) {
        ConditionalLog.i(TAG, "Received sync completed event");
        // If the loader is started this forces a reload; if it is stopped it sets a flag that
        // onStartLoading picks up through takeContentChanged.
        onContentChanged();
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (registered) {
            App.bus().unregister(this);
            registered = false;
        }
    }

    @Override
    protected void onStartLoading() {
        if (!registered) {
            App.bus().register(this);
            registered = true;
        }
        if (data != null) {
            // Cached data goes out first so the screen fills at once; a reload follows only when
            // content changed or nothing is cached yet.
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels an in-flight load but keeps the cached result.
        cancelLoad();
    }

    @Override
    public void deliverResult(JobLists data) {
        ConditionalLog.i(TAG, "Delivering result: %s", data);
        // Caching before delivery lets a later restart redeliver this exact result.
        this.data = data;
        super.deliverResult(data);
    }

    @Override
    public JobLists loadInBackground() {
        JobLists result = new JobLists();
        try {
            QueryBuilder<Job, Long> jobs_query = Daos.get(Job.class).queryBuilder();
            // Base filter: hide declined jobs and templates, which are the rows with is_prototype
            // set.
            Where<Job, Long> jobs_where = jobs_query.where()
                    .ne("confirmation", "declined")
                    .and()
                    .ne("is_prototype", true);

            // Bounds from the time filter are inclusive on cell_point_date, and a null bound
            // leaves that side open, so filter 0 adds neither.
            Date date = startDateFromFilter();
            if (date != null) {
                jobs_where.and().ge("cell_point_date", date);
            }
            date = endDateFromFilter();
            if (date != null) {
                jobs_where.and().le("cell_point_date", date);
            }

            jobs_query.orderBy("cell_point_date", true);
            // _id breaks ties between jobs on the same date, so the order stays the same between
            // loads.
            jobs_query.orderBy("_id", true);
            result.jobs = Daos.get(Job.class).query(jobs_query.prepare());
            ConditionalLog.i(TAG, "Loaded %d jobs", result.jobs.size());

            // Remove any completed jobs that have been completed past the completed job limit
            int mobile_limit = App.prefs().getMobileLimitDuration();
            // The limit is in seconds: with 86400, a job whose last step finished 30 hours ago has
            // 108000 seconds elapsed and is dropped, while one finished 5 hours ago stays. A limit
            // of zero or less keeps every job.
            if (result.jobs != null && mobile_limit > 0) {
                long now = new Date().getTime();
                // Walking backwards means a removal only shifts entries already visited, so none
                // is skipped.
                for (int i = result.jobs.size() - 1; i >= 0; i--) {
                    Job job = result.jobs.get(i);
                    ConditionalLog.i(TAG, job._id.toString());
                    if (job._id == 17100339) {
                        ConditionalLog.i(TAG, job._id.toString());
                    }
                    Date completed_at = job.getLastStepCompletedAt();
                    // Jobs with no completed step are always kept.
                    if (completed_at != null) {
                        if ((now - completed_at.getTime()) / 1000 > mobile_limit) {
                            result.jobs.remove(job);
                        }
                    }

                }
            }
            ConditionalLog.i(TAG, "Loaded %d jobs after removing completed jobs", result.jobs.size());

            // Load the new jobs
            QueryBuilder<NewJob, Long> newJobs_query = Daos.get(NewJob.class).queryBuilder();
            // Only new jobs for the current user id, earliest planned start first.
            newJobs_query.where().eq("user_id", App.prefs().getUserId());
            newJobs_query.orderBy("planned_start_at", true);
            result.newJobs = Daos.get(NewJob.class).query(newJobs_query.prepare());

            // Fetch how many job templates there are
            jobs_query.reset();
            jobs_where = jobs_query.where();
            // The three template counts differ only in is_quote and is_incident: job templates
            // have both false, incident templates only is_incident, and quote templates only
            // is_quote, so a prototype with both true is counted in none.
            jobs_where.and(
                    jobs_where.eq("is_prototype", true),
                    jobs_where.eq("is_quote", false),
                    jobs_where.eq("is_incident", false)
            );
            // setCountOf turns the query into a row count instead of fetching rows.
            jobs_query.setCountOf(true);
            result.jobTemplateCount = Daos.get(Job.class).countOf(jobs_query.prepare());
            ConditionalLog.i(TAG, "Found %d job templates", result.jobTemplateCount);

            // Fetch how many incident templates there are
            jobs_query.reset();
            jobs_where = jobs_query.where();
            jobs_where.and(
                    jobs_where.eq("is_prototype", true),
                    jobs_where.eq("is_quote", false),
                    jobs_where.eq("is_incident", true)
            );
            jobs_query.setCountOf(true);
            result.incidentTemplateCount = Daos.get(Job.class).countOf(jobs_query.prepare());
            ConditionalLog.i(TAG, "Found %d incident templates", result.incidentTemplateCount);

            // Fetch how many quote templates there are
            jobs_query.reset();
            jobs_where = jobs_query.where();
            jobs_where.and(
                    jobs_where.eq("is_prototype", true),
                    jobs_where.eq("is_quote", true),
                    jobs_where.eq("is_incident", false)
            );
            jobs_query.setCountOf(true);
            result.quoteTemplateCount = Daos.get(Job.class).countOf(jobs_query.prepare());
            ConditionalLog.i(TAG, "Found %d quote templates", result.quoteTemplateCount);
        } catch (SQLException e) {
            e.printStackTrace();
            // Only the lists are reset; the counts keep any value set before the failure, and zero
            // otherwise.
            result.jobs = new ArrayList<>();
            result.newJobs = new ArrayList<>();
            ConditionalLog.e(TAG, "Failed to update Job list", e);
        }

        return result;
    }

    /**
     * The lower bound is midnight today. Filters 0 and 1 have no lower bound, 2 starts tomorrow,
     * and 3 or any other value starts today. Milliseconds are cleared too.
     */
    private Date startDateFromFilter() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        PrefsHelper prefs = new PrefsHelper(App.get().getApplicationContext());
        switch (prefs.getTimeFilter()) {
            case 0:
                return null;
            case 1:
                return null;
            case 2:
                c.add(Calendar.DATE, 1);
                return c.getTime();
            case 3:
                return c.getTime();
            default:
                return c.getTime();
        }
    }

    /**
     * Upper bound at 23:59:59 local time: filter 0 has none, 1 ends today, 2 ends tomorrow, 3 ends
     * seven days on, and any other value ends today. Unlike the lower bound, milliseconds are not
     * cleared.
     */
    private Date endDateFromFilter() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);

        PrefsHelper prefs = new PrefsHelper(App.get().getApplicationContext());
        switch (prefs.getTimeFilter()) {
            case 0:
                return null;
            case 1:
                return c.getTime();
            case 2:
                // Load until end of tomorrow
                c.add(Calendar.DATE, 1);
                return c.getTime();
            case 3:
                // Load until end of today + 7 days
                c.add(Calendar.DATE, 7);
                return c.getTime();
            default:
                return c.getTime();
        }
    }
}
