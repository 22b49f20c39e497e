/*
 * Hosts the unsent-jobs screen by swapping two fragments in one container: a list of offline jobs
 * and an editor for one of them. The list reports a pick through onOfflineJobSelected, which
 * replaces the list with a retained editor. Back or the home arrow saves the edit and then calls
 * finishEditing. That either returns to the list or, when the activity was started for one job via
 * startWithExistingJob, closes the activity. onResume looks the fragments up again by tag, so they
 * survive recreation.
 */
package com.drabelia.android.ui.jobcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.ui.TrackedActionBarActivity;
import com.drabelia.android.util.PrefsHelper;

public class OfflineJobActivity extends TrackedActionBarActivity implements SelectOfflineJobFragment.OfflineJobSelectionListener{

    private static final String TAG = "vwork.OfflineJobActivity";
    View container;
    SelectOfflineJobFragment selectOfflineJobFragment;
    /**
     * Non-null only while the editor is showing; onBackPressed and finishEditing use it to tell
     * editing apart from listing.
     */
    JobEditorFragment editFragment;

    /**
     * The presence of this extra alone switches the activity into single-job mode: the editor
     * opens at once, and finishing the edit closes the activity instead of returning to the list.
     */
    private static final String KEY_EXISTING_JOB_ID = "existingOfflineJob";

    public static void startWithExistingJob(Context context, long jobId) {
        Intent intent = new Intent(context, OfflineJobActivity.class);
        intent.putExtra(KEY_EXISTING_JOB_ID, jobId);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        // 1178: images were added for the job being edited
        if( result == Activity.RESULT_OK && requestCode == 1178 ) {
            if( editFragment != null ) {
                editFragment.refreshImages(data);
            }
        }
        else {
            super.onActivityResult(requestCode, result, data);
        }
    }

    @Override
    public void onResume() {
        ConditionalLog.i(TAG, "onResume()");
        new PrefsHelper(this).setCreateJobSyncDisabled(true);
        super.onResume();
        container = findViewById(R.id.offline_job_container);
        // After recreation these fields start null while the fragment manager still holds the
        // fragments, so they are recovered by tag instead of being added a second time.
        if( editFragment == null ) {
            editFragment = (JobEditorFragment) getSupportFragmentManager().findFragmentByTag("edit_job_fragment");
        }
        if( selectOfflineJobFragment == null ) {
            selectOfflineJobFragment = (SelectOfflineJobFragment) getSupportFragmentManager().findFragmentByTag("select_job_fragment");
        }
        // Single-job mode opens the editor only when none exists yet, so resuming in the middle of
        // an edit does not replace the editor and lose its state.
        if( editFragment == null && getIntent().hasExtra(KEY_EXISTING_JOB_ID) ) {
            onOfflineJobSelected(getIntent().getExtras().getLong(KEY_EXISTING_JOB_ID));
        }
        else if( selectOfflineJobFragment == null && editFragment == null ) {
            selectOfflineJobFragment = new SelectOfflineJobFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.offline_job_container, selectOfflineJobFragment, "select_job_fragment")
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_job);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.title_unsent_jobs);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        ConditionalLog.i(TAG, "onPause()");
    }

    @Override
    public void finish() {
        super.finish();
        ConditionalLog.i(TAG, "finish()");
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    @Override
    public void onOfflineJobSelected(long offlineJobId) {
        editFragment = new JobEditorFragment();
        // Retained so the editor instance and the edits it holds outlive configuration changes;
        // onResume finds it again by its tag.
        editFragment.setRetainInstance(true);
        Bundle args = new Bundle();
        args.putLong("existing_job_id", offlineJobId);
        editFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.offline_job_container, editFragment, "edit_job_fragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
        getSupportActionBar().setTitle(R.string.title_editing_unsent_job);
    }

    @Override
    public void onBackPressed() {
        ConditionalLog.i(TAG, "onBackPressed()");
        if( editFragment != null ) {
            // Edits are written back before the editor and this activity finish editing, so
            // leaving with back keeps them.
            editFragment.updateEditedJob();
            editFragment.finishEditing();
            finishEditing();
        }
        else {
            super.onBackPressed();
        }

    }

    public void finishEditing() {
        // Without the extra the user came from the list, so the list comes back, reusing the
        // cached list fragment when there is one.
        if( !getIntent().hasExtra(KEY_EXISTING_JOB_ID) ) {
            if( selectOfflineJobFragment == null ) {
                selectOfflineJobFragment = new SelectOfflineJobFragment();
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.offline_job_container, selectOfflineJobFragment, "select_job_fragment")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .commit();
            // Cleared so the next back press goes to super.onBackPressed instead of trying to save
            // an editor that is already closed.
            editFragment = null;
            getSupportActionBar().setTitle(R.string.title_unsent_jobs);
        }
        else {
            finish();
        }
    }
}
