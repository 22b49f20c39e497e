/*
 * Lets the user draw a delivery signature and type the signer's name for one job, storing both as
 * a ProofOfDelivery row. onCreate reads the job id from the launch intent, binds the views and
 * preloads the newest stored signature and name, remembering that name in oldName. The accept menu
 * item and the save choice of the back-press dialog both go through saveSignature. It writes only
 * when the drawing or the name differs from what was loaded, then records a ProofOfDeliveryUpdate,
 * requests a send sync and starts geolocation. The discard menu item asks first, then wipes the
 * canvas and name field in place without touching the database.
 */
package com.drabelia.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.SingleLineTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.j256.ormlite.stmt.QueryBuilder;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.model.ProofOfDelivery;
import com.drabelia.android.model.ProofOfDeliveryUpdate;
import com.drabelia.android.service.GeolocateUpdatesService;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.ui.component.FixedAspectRatioFrameLayout;
import com.drabelia.android.ui.component.SignOnGlassView;
import com.drabelia.android.util.Arguments;
import com.drabelia.android.util.PrefsHelper;
import com.drabelia.android.util.VWCustomEvent;
import com.drabelia.android.util.VWLog;

import java.sql.SQLException;
import java.util.List;

/**
 * Activity for capturing a proof-of-delivery signature and signer name for a job.
 */
public class SignatureActivity extends TrackedActionBarActivity {

    private static final String TAG = "SignatureActivity";

    /**
     * Remote id of the job the signature belongs to, read from the intent in onCreate, where -1
     * closes the activity before any view is set up.
     */
    private long jobRemoteId;

    /**
     * Signer name as loaded in onCreate, which nameChanged compares against the field to decide
     * whether there is anything to save. It starts as empty text, so a job with no stored record
     * counts as unchanged while the field stays empty.
     */
    String oldName = "";

    @BindView(R.id.signOnGlassView)
    SignOnGlassView sogView;

    @BindView(R.id.nameEditor)
    EditText nameField;

    @BindView(com.drabelia.nestegg.android.R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.signature_fixed_aspect_ratio)
    FixedAspectRatioFrameLayout frame;

    /**
     * Starts the screen for one job; the id travels in the intent through Arguments, and onCreate
     * reads it back.
     */
    public static void launch(Context context, long jobRemoteId) {
        Intent intent = new Intent(context, SignatureActivity.class);
        Arguments.putJobIds(intent, jobRemoteId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        jobRemoteId = Arguments.getJobId(intent);
        // Without a job id there is nothing to load or save against, so the activity closes before
        // inflating its layout, and the ButterKnife-bound fields stay null in that case.
        if (jobRemoteId == -1) {
            finish();
            return;
        }

        setContentView(R.layout.signature_layout);
        ButterKnife.bind(this);
        frame.setAspectRatioWidth(4); // 4:3 => Wide
        frame.setAspectRatioHeight(3);


        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_activity_signature));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The up button shows a close icon, and pressing it goes through onBackPressed, which
        // prompts when there are unsaved changes.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        actionBar.show();

        nameField.setHint(getResources().getString(R.string.sig_name_field_hint));
        nameField.setMaxLines(1);
        nameField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        nameField.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME);
        // The name field starts unfocusable so it does not take focus on entry; the touch listener
        // below turns focus back on the first time the user taps it.
        nameField.setFocusable(false);
        nameField.setFocusableInTouchMode(false);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from replacing the screen with a full-screen
        // text editor in landscape.
        nameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        nameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                //If touch event, allow edit to occur
                nameField.setFocusable(true);
                nameField.setFocusableInTouchMode(true);

                return false;//let the default touch handling run after this
            }
        });
        // Grab focus on the background view so that the name field doesn't gain focus. We'll activate
        // the field as necessary.
        sogView.requestFocus();

        // Loads only the newest proof of delivery for this job: rows are filtered by job_id,
        // sorted by signed_at descending and capped at one.
        QueryBuilder<ProofOfDelivery, Long> podQb;
        try {
            podQb = Daos.get(ProofOfDelivery.class).queryBuilder();
            podQb.where().eq("job_id", jobRemoteId);
            podQb.limit(1L);
            podQb.orderBy("signed_at", false);

            List<ProofOfDelivery> pod = podQb.query();
            //if a pod exists
            if (pod.size() > 0) {
                ProofOfDelivery res = pod.get(0);
                sogView.setJsonData(res.getSignatureJson());
                nameField.setText(res.getName());
                // Remembered so nameChanged can tell whether the user edited the name; it is null
                // when the stored name is null.
                oldName = res.getName();
            }

        } catch (SQLException e1) {
            // A failed query only prints the trace, and the screen then opens blank, as if no
            // record existed.
            e1.printStackTrace();
        }
    }

    /**
     * Writes the current drawing and name to the job's newest proof of delivery, using the same
     * query as onCreate. A new record is created when that query finds none or fails.
     */
    private void saveSignature() {
        // Only save when the signature or the name was changed
        if (sogView.isEdited() || nameChanged()) {
            ConditionalLog.i(TAG, "This looks like an edit to me!");

            ProofOfDelivery pod = null;
            QueryBuilder<ProofOfDelivery, Long> podQb;
            try {
                podQb = Daos.get(ProofOfDelivery.class).queryBuilder();
                podQb.where().eq("job_id", jobRemoteId);
                podQb.limit(1L);
                podQb.orderBy("signed_at", false);

                List<ProofOfDelivery> pods = podQb.query();
                //if a pod exists, results in 1 row
                if (pods.size() > 0) {
                    pod = pods.get(0);
                    ConditionalLog.i(TAG, "Found existing POD.");
                }

            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            //need to create a new pod
            if (pod == null) {
                ConditionalLog.i(TAG, "No existing POD, creating one...");
                pod = new ProofOfDelivery();
                pod.setJobId(jobRemoteId);
            }

            // Signature and name are both overwritten, even when only one of them changed.
            pod.setSignatureJson(sogView.getJsonData());
            pod.setName(nameField.getText().toString());
            pod.setTime(System.currentTimeMillis());

            //check sync version
            PrefsHelper prefsHelper = new PrefsHelper(this);

            // A stored preference picks the sync path: version 2 queues a JOBS_SEND sync, and
            // otherwise a send-only sync is requested.
            if (prefsHelper.isSyncVersion2()) {
                SyncService2.doSync(SyncService2.SyncType.JOBS_SEND);
            } else {
                // Request a send-only sync.
                SyncService.requestSendOnlySync(this);
            }

            try {
                // createOrUpdate updates the row when pod came from the query and inserts it when
                // it was created above. A ProofOfDeliveryUpdate built from it is then inserted as
                // a separate row, and geolocation-and-send starts only if both writes succeed.
                Daos.get(ProofOfDelivery.class).createOrUpdate(pod);
                ProofOfDeliveryUpdate proofOfDeliveryUpdate = new ProofOfDeliveryUpdate(pod);
                Daos.get(ProofOfDeliveryUpdate.class).create(proofOfDeliveryUpdate);
                GeolocateUpdatesService.startGeolocationAndSend(this);
            } catch (SQLException e) {
                // A database failure is only printed; both callers still finish the activity
                // afterwards.
                e.printStackTrace();
            }

        } else {
            ConditionalLog.i(TAG, "This DOESN'T look like an edit to me!");
        }
    }

    /**
     * Compares exactly, with no trimming or case folding, so stored "Lee" against typed "Lee "
     * counts as a change.
     */
    private boolean nameChanged() {
        // oldName comes from the stored name, which may be null. A null name is compared as
        // empty text, matching the empty field it loads into.
        return !(oldName == null ? "" : oldName).equals(nameField.getText().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.signature_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Accept saves, if anything changed, and closes without prompting. The toolbar close icon
        // goes to onBackPressed instead, so it gets the unsaved-changes prompt.
        if (item.getItemId() == R.id.menu_signature_accept) {
            saveSignature();
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_signature_photo) {
            // Opens the photo screen for the same job on top of this one, leaving the signature
            // unsaved but still on screen, and logs a custom event through VWLog.
            startActivity(PhotoActivity.newIntent(this, jobRemoteId));
            VWLog.logToAnswers(new VWCustomEvent("POD Photo").putAccountId(), this);
            return true;
        } else if (item.getItemId() ==R.id.menu_signature_discard) {
            // Discard only asks here; clearing happens in clearPOD once the user confirms.
            showClearPodWarning();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation for discarding: the positive button dismisses and clears the canvas and name,
     * and the negative button only dismisses. The dialog is cancelable, so back also closes it
     * without clearing.
     */
    private void showClearPodWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true)
                .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        clearPOD();
                    }
                })
                .setNegativeButton(R.string.btn_do_not_delete, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setMessage(R.string.sig_confirm_delete)
                .setTitle(R.string.sig_confirm_delete_title);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    /** Ask whether to save or discard unsaved changes before leaving. */
    public void onBackPressed() {
        // Uses the same change test as saveSignature, so leaving with nothing edited skips the
        // dialog and goes straight to the default back handling.
        if (sogView.isEdited() || nameChanged()) {
            // Both buttons share one listener class, which tells them apart by the button code
            // passed to onClick.
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.sig_prompt_changed))
                    .setPositiveButton(getResources().getString(R.string.btn_save), new KeepDiscardSignatureListener())
                    .setNegativeButton(getResources().getString(R.string.btn_discard), new KeepDiscardSignatureListener())
                    .setTitle(getResources().getString(R.string.sig_title_change_dialog))
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the save-or-discard dialog: save writes through saveSignature and then closes, and
     * discard closes without writing. Any other button code does nothing.
     */
    private class KeepDiscardSignatureListener implements android.content.DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    saveSignature();
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //Do nothing.
                    finish();
                    break;
            }
        }
    }

    /**
     * Clear the canvas of the signature and the name of the signer.
     */
    public void clearPOD() {
        // Only the views are reset, and the stored record changes only if a later save runs.
        sogView.erase();
        nameField.setText("");
    }

}
