package com.drabelia.android.ui.jobdetail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;
import com.drabelia.android.App;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.Job;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.ui.AcceptDeclineTaskFragment;
import com.drabelia.android.ui.HazardsDisabledFragment;
import com.drabelia.android.ui.HazardsFragment;
import com.drabelia.android.ui.PausableViewPager;
import com.drabelia.android.ui.TrackedActionBarActivity;
import com.drabelia.android.ui.events.SyncFinishedEvent;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.VWLog;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;

/**
 * Hosts a job's tabs in a pager. Tab titles are built once by the adapter, and each tab's fragment
 * is kept in children under its page position.
 */
public class JobDetailsActivity extends TrackedActionBarActivity implements TabbedJobParent, ReassignTaskFragment.Callbacks,
        AcceptDeclineTaskFragment.Callbacks, ReasonForDeclineTaskFragment.Callbacks {

    private static final String TAG = "JobDetailsActivity";
    private Job job;
    /**
     * Upper bound on the number of tabs. Details, notes, steps, fields and map are always present,
     * while health and safety and invoice/quote depend on permissions, so the real count
     * (titles.size()) is 5 to 7.
     */
    public static final int PAGE_COUNT = 7;
    private List<String> titles = new ArrayList<>(PAGE_COUNT);
    /**
     * Filled lazily by getItem(). Each value must also be a Fragment, because getItem() casts it.
     */
    private Map<Integer, TabbedJobChild> children = new HashMap<>(PAGE_COUNT);

    /**
     * The {@link FragmentPagerAdapter} that provides
     * fragments for each of the sections.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * -1 means no page has been selected yet, so the first onPageSelected call deselects nothing.
     */
    private int selectedTab = -1;
    // Whether the activity is in the foreground and in the active lifecycle.
    // This can be used to prevent operations from occurring while the activity isn't
    // visible.
    public static boolean active = false;
    @BindView(R.id.job_details_container)
    PausableViewPager mViewPager;

    @BindView(R.id.job_details_tab_layout)
    TabLayout tabLayout;
    private Set<String> permissions;
    private boolean isQuote;
    private long jobId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_details);
        // disable keyboard from appearing at startup
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ButterKnife.bind(this);
        jobId = Arguments.getJobId(getIntent());
        isQuote = Arguments.isJobQuote(getIntent().getExtras());
        permissions = App.permissions();
        VWLog.logToCrashlytics(String.format("JobDetailsActivity jobId %d", jobId));
        // Create the adapter that will return a fragment for each of the sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit of at least the tab count keeps every page instantiated. getItem() therefore
        // runs for every position, and children ends up holding every position from 0 upward.
        mViewPager.setOffscreenPageLimit(PAGE_COUNT);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                ConditionalLog.i(TAG, "Page selected: %d, previous page: %d", position, selectedTab);
                // Only keys 0 to size()-1 are visited, which relies on children holding contiguous
                // positions starting at 0.
                for (int i = 0; i < children.size(); i++) {
                    TabbedJobChild child = children.get(i);
                    if (child != null) {
                        // The new page is told first and the old page second. Reselecting the same
                        // position calls both methods on the same child.
                        if (i == position) {
                            child.onTabSelected();
                        }
                        if (i == selectedTab) {
                            child.onTabDeselected();
                        }
                    }
                }
                selectedTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Must come after setAdapter, because the tab labels are read from getPageTitle().
        tabLayout.setupWithViewPager(mViewPager);

    }

    /**
     * Disables the view pager's ability to switch pages.
     */
    public void disableViewPager() {
        mViewPager.setPaused(true);
    }

    /**
     * Enables the view pager's ability to switch pages.
     */
    public void enableViewPager() {
        mViewPager.setPaused(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_job_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the details tab, and only leaves the screen from there.
        if (getSelectedTab() != 0) {
            switchTab(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaves the screen directly, skipping the return to the first tab that onBackPressed does.
     */
    @Override
    public void dismiss() {
        super.onBackPressed();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Events are only received between onStart and onStop, so a sync that finishes while
        // hidden never reaches this screen.
        active = true;
        App.bus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
        App.bus().unregister(this);
    }

    @Override
    @DebugLog
    protected void onResume() {
        super.onResume();
        // A job is only written back if one was already loaded. A failed update is printed and
        // otherwise ignored.
        if (job != null) {
            ConditionalLog.i(TAG, "Refreshing job");
            try {
                Daos.get(Job.class).update(job);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switch to one of the job's tabs, using an int constant.
     * <p/>
     * This function actually converts to the proper tab index, which can vary.
     *
     * @param tab One of the tab constants (0 details, 1 steps, 2 fields, 3 map,
     *            5 health and safety, 6 notes)
     */
    @Override
    public void switchTab(int tab) {
        // Maps a tab constant to its current position, because optional tabs shift positions. With
        // both optional tabs shown, steps is at 3; without them, steps is at 2. Constant 4, an
        // unknown constant, or a tab that is not shown leaves the pager where it is.
        int tabIndex = -1;
        if (tab == 0) {
            tabIndex = 0;
        } else if (tab == 2) {
            tabIndex = titles.indexOf(getString(R.string.job_tab_fields));
        } else if (tab == 5) {
            tabIndex = titles.indexOf(getString(R.string.job_tab_health_and_safety));
        } else if (tab == 3) {
            tabIndex = titles.indexOf(getString(R.string.job_tab_map));
        } else if (tab == 1) {
            tabIndex = titles.indexOf(getString(R.string.job_tab_steps));
        } else if (tab == 6) {
            tabIndex = titles.indexOf(getString(R.string.job_tab_notes));
        }
        if (tabIndex > -1) {
            mViewPager.setCurrentItem(tabIndex, true);
        }
    }

    @Override
    public int getSelectedTab() {
        return mViewPager.getCurrentItem();
    }

    /**
     * Get the job associated with this Job Details screen.
     *
     * @return The {@link Job}. Can be null. All fragments should handle the job being null.
     */
    @Override
    @DebugLog
    public Job getJob() {
        // Loads lazily and caches the result. notifyDataShouldReload() clears the cache.
        if (job == null) {
            ConditionalLog.i(TAG, "Loading job from db");
            try {
                job = Daos.get(Job.class).queryForId(Arguments.getJobId(getIntent()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The job is missing or the query failed, so the screen finishes. Null is still
            // returned, so callers must handle it.
            if (job == null) {
                // job was removed from the db, notify the user and finish the activity
                Toast.makeText(this, R.string.job_no_longer_assigned, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        return job;
    }

    /**
     * Notify all children fragments that data they were displaying may have changed, likely
     * due to a background sync process or similar.
     * <p/>
     * Children should reload any data they are show in response.  Ideally, children should
     * assume they are still valid and try to only update views with the relevant changes,
     * but this is not always possible.
     * <p/>
     * This should only be called on the UI thread, in case children try to update the view hierarchy.
     */
    @Override
    public void notifyDataShouldReload() {
        // Null out job so we reload from db when needed
        job = null;
        // Notify all the children
        for (TabbedJobChild child : children.values()) {
            // Runs on whatever thread calls this method, so the caller must already be on the UI
            // thread.
            child.onDataReloaded();
        }
    }

    @Subscribe
    public void onSyncCompleted(SyncFinishedEvent event) {
        // Bus events may arrive on a background thread, and children update views, so the reload
        // is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataShouldReload();
            }
        });
    }

    @Override
    public void onReassignFinished(Exception e) {
        // remove the fragment because it won't have an easy way to do this itself
        ReassignTaskFragment frag = (ReassignTaskFragment)getSupportFragmentManager().findFragmentByTag("reassign_fragment");
        if (frag != null) {
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
        }

        // A null exception means success. On success the whole screen closes rather than staying
        // on the job.
        if (e == null) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(true).setTitle(R.string.reassign_error_title);
            // The message is chosen by the type of failure. Anything other than an IO or Retrofit
            // error gets a generic message.
            if (e instanceof IOException) {
                builder.setMessage(R.string.error_no_connection);
            } else if (e instanceof RetrofitError) {
                builder.setMessage(HttpUtil.getErrorMessage((RetrofitError)e));
            } else {
                builder.setMessage(R.string.reassign_unknown_error);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onDeclineFinished(Exception e) {
        // remove the fragment because it won't have an easy way to do this itself
        ReasonForDeclineTaskFragment fragment = (ReasonForDeclineTaskFragment)getSupportFragmentManager().findFragmentByTag("reason_for_decline_fragment");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }

        // A null exception means the decline succeeded, so the screen closes. On error it stays
        // open with a dialog.
        if (e == null) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setCancelable(true).setTitle(R.string.reassign_error_title);
            if (e instanceof IOException) {
                builder.setMessage(R.string.error_no_connection);
            } else if (e instanceof RetrofitError) {
                builder.setMessage(HttpUtil.getErrorMessage((RetrofitError)e));
            } else {
                builder.setMessage(R.string.reassign_unknown_error);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static Intent newIntent(Context context, Long jobId, boolean isQuote) {
        Intent intent = new Intent(context, JobDetailsActivity.class);
        // jobId is unboxed here, so passing null throws a NullPointerException.
        Arguments.putJobIds(intent, jobId.longValue());
        Arguments.putJobIsQuote(intent, isQuote);
        return intent;
    }



    @Override
    public void onAcceptDeclineResult(boolean acceptChosen, Exception e, Long jobId) {
        //remove the accept dialog task frag
        AcceptDeclineTaskFragment fragment = (AcceptDeclineTaskFragment)getSupportFragmentManager().
                findFragmentByTag("AcceptDeclineJobDetailsTask");
        if (fragment != null) {
            // Allowing state loss lets the removal go through even after the activity has saved
            // its state, in which case the removal may not survive a restore.
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        try {
            Daos.get(Job.class).refresh(job);
        } catch (SQLException sq) {
            sq.printStackTrace();
        }

        //send the result to every child
        for (TabbedJobChild child: children.values()) {
            // The outcome is forwarded unchanged. Each child decides how to react to acceptChosen
            // and e.
            child.onAcceptDeclineResult(acceptChosen, e, jobId);
        }

    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        /**
         * Reads permissions and isQuote, so it must be constructed after onCreate sets them.
         * Titles are appended to the activity's list, so a second adapter would duplicate them.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            titles.add(getString(R.string.job_tab_details));
            titles.add(getString(R.string.job_tab_notes));
            // Leaving a tab out shifts every later position. switchTab() looks positions up by
            // title for this reason.
            if (permissions.contains("mobile_health_and_safety_enabled")) {
                titles.add(getString(R.string.job_tab_health_and_safety));
            }
            titles.add(getString(R.string.job_tab_steps));
            titles.add(getString(R.string.job_tab_fields));
            if (permissions.contains("mobile_invoice")) {
                if (isQuote) {
                    titles.add(getString(R.string.job_tab_quote));
                } else {
                    titles.add(getString(R.string.job_tab_invoice));
                }
            }
            titles.add(getString(R.string.job_tab_map));

        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (children.get(position) == null) {
                // Fragments are picked by comparing the title at this position, so every title
                // added in the constructor needs a branch here.
                if (getString(R.string.job_tab_details).equals(titles.get(position))) {
                    children.put(position, JobDetailsFragment.newInstance(jobId));
                } else if (getString(R.string.job_tab_notes).equals(titles.get(position))) {
                    children.put(position, JobNotesFragment.newInstance(jobId));
                } else if (getString(R.string.job_tab_steps).equals(titles.get(position))) {
                    children.put(position, JobStepsFragment.newInstance(jobId));
                } else if (getString(R.string.job_tab_health_and_safety).equals(titles.get(position))) {
                    // The choice between enabled and disabled hazards is fixed when the fragment
                    // is first created. A later reload does not swap it.
                    Job job = getJob();
                    if (job != null && job.canAddHazards()) {
                        children.put(position, HazardsFragment.newInstance(jobId));
                    } else {
                        children.put(position, HazardsDisabledFragment.newInstance(jobId));
                    }
                } else if (getString(R.string.job_tab_fields).equals(titles.get(position))) {
                    children.put(position, CustomFieldsFragment.newInstance(jobId));
                } else if (getString(R.string.job_tab_invoice).equals(titles.get(position)) ||
                        getString(R.string.job_tab_quote).equals(titles.get(position))) {
                    children.put(position, JobInvoiceFragment.newInstance(jobId, isQuote));
                } else if (getString(R.string.job_tab_map).equals(titles.get(position))) {
                    children.put(position, MapTabFragment.newInstance(jobId));
                } else {
                    // Reached only if a title has no matching branch.
                    throw new IllegalArgumentException("Invalid tab position");
                }
            }
            // Returns the cached instance on every later call for this position.
            return (Fragment) children.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
