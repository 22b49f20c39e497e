/*
 * Hosts the job editor screen. A launch intent carries the template id and type, an optional start
 * time and an optional parent job id. onCreate reads them back, adds a JobEditorFragment under a
 * fixed tag unless one already exists in the fragment manager, and titles the action bar by
 * template type. Successful activity results are held until onResume, and results for one request
 * code are then passed to the editor. While an editor exists, back and the home button open a
 * discard dialog, and only the discard button cancels the job and finishes.
 */
package com.drabelia.android.ui.jobcreator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.drabelia.android.R;
import com.drabelia.android.ui.TrackedActionBarActivity;

import java.util.Date;

/**
 * Job Creator activity
 */
public class CreateJobActivity extends TrackedActionBarActivity {

  /**
   * Intent extra keys; both getLaunchIntent overloads write them and onCreate reads them back, so
   * both sides must use the same strings.
   */
  private static final String TEMPLATE_ID =
      "CreateJobActivity.TEMPLATE_ID";
  private static final String TEMPLATE_TYPE =
      "CreateJobActivity.TEMPLATE_TYPE";
  private static final String START_TIME =
      "CreateJobActivity.START_TIME";
  private static final String PARENT_JOB_ID =
            "CreateJobActivity.PARENT_JOB_ID";

  public static Intent getLaunchIntent(
      Context context, int templateType, long templateId, Date startTime) {
    // With no parent, no PARENT_JOB_ID extra is written, and onCreate then falls back to -1.
    return getLaunchIntent(context, templateType, templateId, startTime, null);
  }

  public static Intent getLaunchIntent(
              Context context, int templateType, long templateId, Date startTime, Long parentJobId) {
    Intent i = new Intent(context, CreateJobActivity.class);
    i.putExtra(TEMPLATE_ID, templateId);
    i.putExtra(TEMPLATE_TYPE, templateType);
    // A null start time is left out, so getSerializableExtra returns null in onCreate.
    if (startTime != null) {
      i.putExtra(START_TIME, startTime);
    }
      if (parentJobId != null) {
          i.putExtra(PARENT_JOB_ID, parentJobId);
      }
    return i;
  }

  private int templateType;
  private long templateId;
  /**
   * Looked up again by tag in onCreate and onResume, because the framework may have recreated the
   * fragment.
   */
  JobEditorFragment editFragment;
  /**
   * -1 means no result is waiting; any other value is stored only for RESULT_OK results.
   */
  private int pendingRequestCode = -1;
  private Intent pendingResultData;

  public JobEditorFragment getEditFragment() {
    return editFragment;
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results are stored and forwarded later from processPendingResult, after the fragment has
    // been looked up again. A non-OK result leaves any earlier pending result in place.
    if (resultCode == RESULT_OK) {
      pendingRequestCode = requestCode;
      pendingResultData = data;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_job);

    // When the extras are absent, the template type defaults to 0, the template id to -1 and the
    // parent id to -1.
    templateType = getIntent().getIntExtra(TEMPLATE_TYPE, 0);
    templateId = getIntent().getLongExtra(TEMPLATE_ID, -1);
    Date startTime = (Date) getIntent().getSerializableExtra(START_TIME);
    long parentJobId = getIntent().getLongExtra(PARENT_JOB_ID, -1);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    editFragment = (JobEditorFragment) getSupportFragmentManager().findFragmentByTag("edit_job_fragment");
    // A fragment already held by the manager, such as one restored after a rotation, is reused, so
    // no second copy is added.
    if (editFragment == null) {

      editFragment = JobEditorFragment.getInstance(templateId, startTime, parentJobId, templateType);

      getSupportFragmentManager().beginTransaction()
          .replace(R.id.create_job_container, editFragment, "edit_job_fragment")
          .commit();
    }

    // getSupportActionBar is used without a null check, so the theme must supply an action bar.
    ActionBar actionBar = getSupportActionBar();

    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

    // Template type 1 is a quote, 2 is an incident
    if (templateType == JobTemplateType.QUOTE) {
      actionBar.setTitle(R.string.title_activity_create_quote);
    } else if (templateType == JobTemplateType.INCIDENT) {
      actionBar.setTitle(R.string.title_activity_create_incident);
    } else {
      actionBar.setTitle(R.string.title_activity_create_job);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The fragment is looked up again before any pending result is delivered to it.
    editFragment = (JobEditorFragment)getSupportFragmentManager().findFragmentByTag("edit_job_fragment");
    // Replaces the back arrow set in onCreate with a close icon each time the screen resumes.
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
    processPendingResult();
  }

  private void processPendingResult() {
    if (pendingRequestCode == -1) {
      return;
    }

    // Only request code 1178 is forwarded; results for other codes are dropped, and the pending
    // state is cleared in every case.
    if (pendingRequestCode == 1178 && editFragment != null) {
      editFragment.setPendingActivityResult(pendingRequestCode, pendingResultData);
    }

    pendingResultData = null;
    pendingRequestCode = -1;
  }

  // Before we exit, ask if the user wants to go back
  @Override
  public void onBackPressed() {

    // With no editor fragment, back falls through to the default behaviour without a prompt.
    if (editFragment != null) {
      showDiscardDialog();
    } else {
      super.onBackPressed();
    }

  }

  public void showDiscardDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    String message          = getResources().getString(R.string.create_job_cancel_pressed);
    String continueEditing  = getResources().getString(R.string.btn_continue_editing);
    String discard          = getResources().getString(R.string.btn_discard);
    // Both buttons share one listener class, which tells them apart by the button constant.
    builder.setMessage(message)
        .setPositiveButton(discard, new DiscardGoBackListener())
        .setNegativeButton(continueEditing, new DiscardGoBackListener())
        .setTitle(getResources().getString(R.string.create_job_discard_dialog))
        .show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    // Returns false even after handling home, so normal menu processing still continues.
    return false;
  }

  @Override
  public void finish() {
    super.finish();
    // Applies the slide animation on every finish, whichever path closes the activity.
    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
  }

  private class DiscardGoBackListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int i) {
      // The negative button falls through to the dismiss call alone, so the editor stays open.
      if (i == DialogInterface.BUTTON_POSITIVE) {
        // If user answers yes, close this activity and return to the previous visible page
        if (editFragment != null) {
          // With no editor, discard only closes the dialog and the activity stays open.
          editFragment.cancelJob();
          finish();
        }
      }
      dialog.dismiss();
    }
  }

}
