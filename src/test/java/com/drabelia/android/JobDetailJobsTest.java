/*
 * End-to-end checks of what the job screen does, each run under Robolectric against the stub
 * server. Before each test, Fixtures.signIn points the app at the stub server, stores alice's jobs
 * with the token "alice-token" and fetches her user session. A test drives the UI by clicks, menu
 * items, dialogs and touch events, idling the main looper after each step. Where the server is
 * checked, the change is first pushed out, either by runStartedSends (SingleSendService intents)
 * or by runSync("SEND_ONLY_SYNC_REQUEST"). Only then are serverJob and the local DAO read. The
 * private helpers at the end pick popup options, answer text dialogs, draw signatures, write to
 * the server as alice and find shown views.
 */
package com.drabelia.android;

import static com.drabelia.android.Fixtures.await;
import static com.drabelia.android.Fixtures.byId;
import static com.drabelia.android.Fixtures.child;
import static com.drabelia.android.Fixtures.fragment;
import static com.drabelia.android.Fixtures.idle;
import static com.drabelia.android.Fixtures.open;
import static com.drabelia.android.Fixtures.runStartedSends;
import static com.drabelia.android.Fixtures.serverJob;
import static com.drabelia.android.Fixtures.tab;
import static com.drabelia.android.Fixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drabelia.android.db.Daos;
import com.drabelia.android.model.HazardSignature;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.Step;
import com.drabelia.android.sync.CustomerFetcher;
import com.drabelia.android.sync.SyncEvents;
import com.drabelia.android.ui.HazardsFragment;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.MessagingActivity;
import com.drabelia.android.ui.PhotoActivity;
import com.drabelia.android.ui.SignatureActivity;
import com.drabelia.android.ui.dialog.CustomerDetailsDialogFragment;
import com.drabelia.android.ui.dialog.DateTimeDurationEditorDialogFragment;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.ui.jobdetail.JobInvoiceFragment;
import com.drabelia.android.ui.jobdetail.JobStepsFragment;
import com.drabelia.android.ui.osh.EditHazardSignatureFragment;
import com.google.gson.JsonObject;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs done from the job screen (JobDetailsActivity, its tabs and the screens it opens) and the job list's
 * unpause, each against the stub server where the job talks to it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobDetailJobsTest {

    /** Signed in as alice, as after a login: her jobs stored, the server's user session fetched by the sync. */
    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each test can open jobs 1001, 1002 and 1003 by id and talk to
        // the server with alice's token.
        Fixtures.signIn();
    }

    @Test
    public void decliningWithoutReasonsAsksThenDeclinesOnTheServerAndCloses() throws Exception {
        // Starts from the app's current permissions and removes only reasons_for_decline, so that
        // the decline goes down the path without reasons.
        Set<String> permissions = new HashSet<>(App.permissions());
        permissions.remove("reasons_for_decline");
        App.prefs().setUserPermissions(new ArrayList<>(permissions));
        JobDetailsActivity activity = open(1001L);
        activity.findViewById(R.id.job_details_decline_button).performClick();
        idle();
        // The cast requires the decline button to have opened an AppCompat AlertDialog; its
        // message view must read job_decline_confirmation.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.get().getString(R.string.job_decline_confirmation), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Fixtures.await idles and moves the looper clock on until the screen closes; the server
        // is read only after that.
        await(activity::isFinishing);

        // The decline must show both on the server ("declined") and in the local Job row.
        assertEquals("declined", serverJob(1001).get("confirmation").getAsString());
        assertEquals(Job.CONFIRMATION_STATE_DECLINED, Daos.get(Job.class).queryForId(1001L).confirmation);
    }

    @Test
    public void unpausingFromTheJobListResumesTheJobOnTheServer() throws Exception {
        // Marks 1002 paused on the server first, as the office would. The later is_paused == false
        // can then only come from the app's resume being sent.
        put("/mobile/v4/jobs/1002.json", "{\"job\": {\"events\": [{\"type\": \"pause\"}]}}");
        // The local row is paused by hand as well, so that the job list shows 1002's card with its
        // unpause button.
        Job paused = Daos.get(Job.class).queryForId(1002L);
        paused.is_paused = true;
        paused.paused_at = new Date();
        Daos.get(Job.class).update(paused);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<View> unpause = new ArrayList<>();
        // The list fills asynchronously, so each poll clears and re-collects the shown unpause
        // buttons. Counting exactly one means views from earlier polls are never counted twice;
        // the wait fails after 20 s.
        Fixtures.await("paused card", () -> {
            unpause.clear();
            unpause.addAll(shown(main.findViewById(R.id.job_list_recyclerview), R.id.job_row_unpause_button));
            return unpause.size() == 1;
        });
        unpause.get(0).performClick();
        idle();
        // The local row changes at once on the click; the server sees it only after the send-only
        // sync below.
        assertFalse(Daos.get(Job.class).queryForId(1002L).is_paused);
        // Fixtures.runSync calls SyncService.onHandleWork directly, because Robolectric's
        // JobScheduler does not deliver the queued work.
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");

        assertFalse(serverJob(1002).get("is_paused").getAsBoolean());
    }

    @Test
    public void reschedulingSendsTheNewDuration() throws Exception {
        JobDetailsActivity activity = open(1003L);
        option(activity, R.string.job_options_reschedule);
        DateTimeDurationEditorDialogFragment editor = fragment(activity, DateTimeDurationEditorDialogFragment.class);
        ListView rows = editor.getView().findViewById(R.id.dtp_list);
        // The row at position 2 must open the duration picker: the cast below fails on any other
        // dialog.
        rows.performItemClick(null, 2, 2);
        idle();
        android.app.TimePickerDialog duration = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // 2 h 15 min is 2 × 3600 + 15 × 60 = 8100 seconds, the value asserted locally and then on
        // the server.
        duration.updateTime(2, 15);
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        editor.getView().findViewById(R.id.dtp_button_done).performClick();
        idle();
        assertEquals(Integer.valueOf(8100), Daos.get(Job.class).queryForId(1003L).planned_duration);
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");

        assertEquals(8100, serverJob(1003).get("planned_duration").getAsInt());
    }

    @Test
    public void pausingFromTheOptionsAndResumingFromTheBannerReachTheServer() throws Exception {
        JobDetailsActivity activity = open(1002L);
        option(activity, R.string.job_options_pause_job);
        // Advances the looper clock by 2 s rather than just idling, so work posted with a delay
        // also runs before the banner is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.job_details_paused_container).getVisibility());
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        assertTrue(serverJob(1002).get("is_paused").getAsBoolean());

        // Resuming from the banner must undo all three effects of the pause: server flag, local
        // flag and banner visibility.
        activity.findViewById(R.id.job_details_paused_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        assertFalse(serverJob(1002).get("is_paused").getAsBoolean());
        assertFalse(Daos.get(Job.class).queryForId(1002L).is_paused);
        assertEquals(View.GONE, activity.findViewById(R.id.job_details_paused_container).getVisibility());
    }

    @Test
    public void addToCalendarHandsTheJobToTheCalendarApp() throws Exception {
        JobDetailsActivity activity = open(1003L);
        activity.findViewById(R.id.job_details_calendar_add_button).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // The event title combines the job's number and its customer, as the stored data gives
        // them.
        assertEquals("Job ID: J-1003, Harbour Cafe", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(Daos.get(Job.class).queryForId(1003L).planned_start_at.getTime(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // End minus begin must be 5400 s, i.e. 90 minutes, expressed in milliseconds (5,400,000).
        assertEquals(5400 * 1000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void payWithSquareAsksTheSquareAppForAPaymentResult() throws Exception {
        // Registers an activity that answers the REQUEST_PAYMENT action in the default category in
        // the shadow package manager, so the payment intent resolves as it would with the app
        // installed.
        ComponentName square = new ComponentName("com.squareup", "com.squareup.PaymentActivity");
        IntentFilter filter = new IntentFilter("com.squareup.REQUEST_PAYMENT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(App.get().getPackageManager()).addActivityIfNotPresent(square);
        shadowOf(App.get().getPackageManager()).addIntentFilterForActivity(square, filter);
        JobDetailsActivity activity = open(1002L);
        option(activity, R.string.job_options_pay_with_square);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request goes out for a result with code 100, targeting that package.
        assertEquals(100, request.requestCode);
        assertEquals("com.squareup", request.intent.getPackage());
    }

    @Test
    public void customerNameOpensTheCustomersDetailsAndAPhoneRowDials() throws Exception {
        // Loads the customers from the stub server first, so that the details dialog has the phone
        // number to list.
        new CustomerFetcher(App.get(), new SyncEvents()).fetch(0, 100);
        JobDetailsActivity activity = open(1002L);
        activity.findViewById(R.id.job_details_customer_name).performClick();
        idle();
        CustomerDetailsDialogFragment details = fragment(activity, CustomerDetailsDialogFragment.class);
        ListView rows = details.getView().findViewById(R.id.customer_details_list);
        // Each row is inflated fresh (null convertView) and scanned. The index of the first row
        // showing "07 555 0202" is kept; -1 means none was found.
        int phone = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            List<String> texts = texts(rows.getAdapter().getView(i, null, rows));
            phone = phone < 0 && texts.contains("07 555 0202") ? i : phone;
        }
        assertTrue(phone >= 0);
        // Taps the data field of a freshly inflated copy of that row; its click must start the
        // dialer.
        rows.getAdapter().getView(phone, null, rows).findViewById(R.id.customer_list_item_data).performClick();
        Intent dial = shadowOf(App.get()).getNextStartedActivity();

        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: Uri encodes spaces as %20, so they are put back before the compare.
        assertEquals("tel:07 555 0202", dial.getData().toString().replace("%20", " "));
    }

    @Test
    public void jobScreenListsTheJobsEquipment() throws Exception {
        JobDetailsActivity activity = open(1001L);
        View equipment = activity.findViewById(R.id.job_details_equipments_list);
        // The message argument prints the list's texts when the equipment name is missing.
        assertTrue(texts(equipment).toString(), texts(equipment).contains("Descaling kit"));
        assertTrue(texts(equipment).contains("Bring two packs"));
        // Job 1002's screen hides the whole equipment container (GONE).
        assertEquals(View.GONE, open(1002L).findViewById(R.id.job_details_equipments_container).getVisibility());
    }

    @Test
    public void messagingButtonOpensMessagingForTheJob() throws Exception {
        JobDetailsActivity activity = open(1002L);
        activity.findViewById(R.id.job_details_messaging).performClick();
        Intent messaging = shadowOf(activity).getNextStartedActivity();

        Intent expected = MessagingActivity.getIntent(App.get(), 1002L);
        assertEquals(MessagingActivity.class.getName(), messaging.getComponent().getClassName());
        // Compares the extras by their toString, because Bundle has no value equals.
        assertEquals(expected.getExtras().toString(), messaging.getExtras().toString());
        // Launches the started intent itself, to show that MessagingActivity accepts it and stays
        // open.
        MessagingActivity screen = Robolectric.buildActivity(MessagingActivity.class, messaging).setup().get();
        idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void longPressOnTheLastCompletedStepUncompletesItOnTheServer() throws Exception {
        // The user is put on shift before the screen opens; the long-press is tested in that
        // state.
        App.prefs().setOnShift(true);
        JobDetailsActivity activity = open(1002L);
        ListView steps = tab(activity, "Steps", JobStepsFragment.class).getView().findViewById(R.id.step_list_view);
        // Long-presses the first visible row of the steps list; step 1201 must lose its
        // completed_at locally.
        steps.getChildAt(0).performLongClick();
        idle();
        assertNull(Daos.get(Step.class).queryForId(1201L).completed_at);
        // Uncompleting goes out through SingleSendService, so the intents it started are run here
        // instead of a sync.
        runStartedSends();

        assertTrue(byId(serverJob(1002).getAsJsonArray("steps"), 1201).get("completed_at").isJsonNull());
    }

    @Test
    public void stepMapButtonOpensTheStepsAddressInAMapsApp() throws Exception {
        JobDetailsActivity activity = open(1001L);
        ListView steps = tab(activity, "Steps", JobStepsFragment.class).getView().findViewById(R.id.step_list_view);
        steps.getChildAt(0).findViewById(R.id.step_row_map_button).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The geo URI carries the coordinates to six decimals, and the address as a query with
        // spaces as %20 and the comma as %2C.
        assertEquals("geo:-36.843600,174.766500?q=12%20Quay%20Street%2C%20Auckland%201010", maps.getData().toString());
    }

    @Test
    public void editingTheInvoiceDescriptionAndTaxRateSendsThemOnTheInvoice() throws Exception {
        JobDetailsActivity activity = open(1002L);
        JobInvoiceFragment invoice = tab(activity, "Invoice", JobInvoiceFragment.class);
        // The header button opens a single-input dialog for the description. The tax rate button
        // below opens another, so each is answered in turn.
        invoice.getView().findViewById(R.id.invoice_list_header_button).performClick();
        idle();
        answer("Pump repair and reseal");
        invoice.getView().findViewById(R.id.invoice_button_edit_tax_rate).performClick();
        idle();
        answer("12.50");
        // Both invoice edits reach the server through SingleSendService runs; "12.50" arrives as
        // the number 12.5.
        runStartedSends();

        JsonObject sent = serverJob(1002).getAsJsonObject("invoice");
        assertEquals("Pump repair and reseal", sent.get("description").getAsString());
        assertEquals(12.5, sent.get("tax_rate").getAsDouble(), 0);
        // The new description also shows on the invoice tab itself.
        assertTrue(texts(invoice.getView()).contains("Pump repair and reseal"));
    }

    @Test
    public void proofOfDeliverySignedIsPostedAndClearedIsDeleted() throws Exception {
        JobDetailsActivity activity = open(1002L);
        assertTrue(activity.findViewById(R.id.job_details_signature_button).isShown());
        activity.findViewById(R.id.job_details_signature_button).performClick();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), launch.getComponent().getClassName());

        // Starts the SignatureActivity from the intent the button fired, as Android would.
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, launch).setup().get();
        sign(signature.findViewById(R.id.signOnGlassView));
        ((EditText) signature.findViewById(R.id.nameEditor)).setText("Pat Doe");
        // Accepting must finish the signature screen; the sync after it must give the server a POD
        // with the name and a non-null attachment_id.
        shadowOf(signature).clickMenuItem(R.id.menu_signature_accept);
        assertTrue(signature.isFinishing());
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        JsonObject pod = serverJob(1002).getAsJsonObject("proof_of_delivery");
        assertEquals("Pat Doe", pod.get("signed_by").getAsString());
        assertFalse(pod.get("attachment_id").isJsonNull());


        // The POD photo (on a job without one): the camera app's capture is kept, then discarded, which clears the POD.
        Intent photoIntent = takePodPhoto();
        // takePodPhoto has kept a photo on job 1003, so after this sync its POD on the server has
        // an attachment.
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        assertFalse(serverJob(1003).getAsJsonObject("proof_of_delivery").get("attachment_id").isJsonNull());

        // Reopens the photo screen with the same intent, discards the photo and leaves by Up. The
        // server's job must then lose its proof_of_delivery key entirely.
        PhotoActivity again = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
        shadowOf(again).clickMenuItem(R.id.menu_photo_discard);
        shadowOf(again).clickMenuItem(android.R.id.home);
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        assertFalse(serverJob(1003).has("proof_of_delivery"));
    }

    /**
     * On job 1003 (without a POD): Sign, then the photo menu, and the camera app's capture is kept. Returns the
     * photo screen's intent.
     */
    private Intent takePodPhoto() throws Exception {
        // Granted up front, so that the photo screen proceeds to the camera request without a
        // permission dialog.
        shadowOf(App.get()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JobDetailsActivity quoteScreen = open(1003L);
        quoteScreen.findViewById(R.id.job_details_signature_button).performClick();
        SignatureActivity quote = Robolectric.buildActivity(SignatureActivity.class,
                shadowOf(quoteScreen).getNextStartedActivity()).setup().get();
        shadowOf(quote).clickMenuItem(R.id.menu_signature_photo);
        Intent photoIntent = shadowOf(quote).getNextStartedActivity();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
        // The photo screen asks a camera app for a capture; Robolectric only records that request.
        ShadowActivity.IntentForResult capture = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // With no camera app, the image resource is written where the capture is expected. This
        // must happen before receiveResult, since the result below carries no data and the photo
        // comes from that file.
        try (InputStream png = App.get().getResources().openRawResource(R.raw.step_complete)) {
            FileUtils.copyInputStreamToFile(png, new File(Environment.getExternalStorageDirectory(), "drabeLia/vwork_pod.jpg"));
        }
        shadowOf(photo).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Leaving by Up keeps the captured photo as the POD.
        shadowOf(photo).clickMenuItem(android.R.id.home);
        return photoIntent;
    }

    @Test
    public void aDiscardedPodPhotoStaysDiscardedWhenThePhotoScreenResumes() throws Exception {
        Intent photoIntent = takePodPhoto();

        // discarded, then the screen is left for a moment and comes back before Done
        ActivityController<PhotoActivity> again = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup();
        shadowOf(again.get()).clickMenuItem(R.id.menu_photo_discard);
        again.pause().stop().restart().start().resume();
        shadowOf(again.get()).clickMenuItem(android.R.id.home);
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        assertFalse(serverJob(1003).has("proof_of_delivery"));
    }

    @Test
    public void hazardsTabAsksForTheDeclarationAndItsPanelOpensTheSignature() throws Exception {
        JobDetailsActivity activity = open(1002L);
        HazardsFragment hazards = tab(activity, "Health & Safety", HazardsFragment.class);
        // Before the declaration is signed, the needsAck panel shows its body text and the
        // acknowledge checkbox is not shown.
        assertEquals(View.VISIBLE, hazards.needsAck.getVisibility());
        assertFalse(hazards.getView().findViewById(R.id.hs_ack).isShown());
        assertTrue(texts(hazards.needsAck).contains(App.get().getString(R.string.hazard_signature_ack_body)));

        hazards.needsAck.performClick();
        idle();
        EditHazardSignatureFragment editor = child(hazards, EditHazardSignatureFragment.class);
        // A non-null dialog shows that the editor opened as a dialog, a child of the hazards
        // fragment.
        assertNotNull(editor.getDialog());
    }

    @Test
    public void aDrawnSignatureWithoutANameStillAsksForTheDeclaration() throws Exception {
        // Signature 1271's value gets one drawn stroke (10,10 to 20,20) but no signer name. The
        // panel must still ask for the declaration.
        HazardSignature signature = Daos.getStringId(HazardSignature.class).queryForId("5a1d0c2e-7b3f-4c8e-9d21-000000001271");
        signature.value = "{\"pointLists\": \"[[[10,10],[20,20]]]\"}";
        Daos.getStringId(HazardSignature.class).update(signature);

        HazardsFragment hazards = tab(open(1002L), "Health & Safety", HazardsFragment.class);
        assertEquals(View.VISIBLE, hazards.needsAck.getVisibility());
    }

    @Test
    public void signingTheDeclarationAndAcknowledgingHazardsReachTheServer() throws Exception {
        JobDetailsActivity activity = open(1002L);
        HazardsFragment hazards = tab(activity, "Health & Safety", HazardsFragment.class);
        ListView list = hazards.getView().findViewById(R.id.hs_items_list);
        // Taps each row whose item is a HazardSignature; child() then takes the first such editor
        // dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof HazardSignature) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        idle();
        EditHazardSignatureFragment editor = child(hazards, EditHazardSignatureFragment.class);
        sign(editor.getDialog().findViewById(R.id.signature_field));
        ((EditText) editor.getDialog().findViewById(R.id.signature_signed_by)).setText("Alice Worker");
        editor.getDialog().findViewById(R.id.hs_signature_editor_done_button).performClick();
        idle();
        // The sync sends the signature; record 1271 on the server must carry the name and a drawn
        // value.
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        JsonObject signed = byId(serverJob(1002).getAsJsonArray("hazard_signatures"), 1271);
        assertEquals("Alice Worker", signed.get("signed_by_name").getAsString());
        assertFalse(signed.get("value").isJsonNull());

        CheckBox acknowledge = hazards.getView().findViewById(R.id.hs_ack);
        // The checkbox shows only once the declaration is signed.
        assertTrue(acknowledge.isShown());
        acknowledge.performClick();
        idle();
        // The acknowledgement goes through SingleSendService. Both the server flag and the local
        // Job field must then be true.
        runStartedSends();
        assertTrue(serverJob(1002).get("has_acknowledged_hazards").getAsBoolean());
        assertTrue(Daos.get(Job.class).queryForId(1002L).hasAcknowledgedHazards);
    }

    // The app's pieces as Android runs them

    /** Picks the item with this title from the job screen's options popup. */
    private static void option(JobDetailsActivity activity, int title) {
        activity.findViewById(R.id.job_details_options_button).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem chosen = null;
        // Scans every item and keeps the last one whose title matches the string; the assert
        // message names the missing title.
        for (int i = 0; i < options.getMenu().size(); i++) {
            MenuItem item = options.getMenu().getItem(i);
            chosen = App.get().getString(title).equals(item.getTitle().toString()) ? item : chosen;
        }
        assertNotNull(App.get().getString(title), chosen);
        // Calls the popup's listener directly, because the shadow popup is not clicked through
        // views.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(chosen);
        idle();
    }

    /** Types text into the latest single-input dialog and presses OK. */
    private static void answer(String text) {
        // The latest dialog must be an AlertDialog whose input has the id android.R.id.edit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Draws a stroke across a signature pad with the finger. */
    private static void sign(View pad) {
        long now = SystemClock.uptimeMillis();
        // Uses at least 200 × 100 px, since an unlaid-out pad can measure 0 and every point would
        // collapse onto the origin.
        float w = Math.max(pad.getWidth(), 200);
        float h = Math.max(pad.getHeight(), 100);
        // Down at 10 % across and mid-height, two moves 10 ms apart, then up where the last move
        // ended, so the pad records a single stroke.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.3f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, w * 0.8f, h * 0.6f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, w * 0.8f, h * 0.6f, 0));
    }

    // The stub server, over HTTP as alice

    /** What another client of the server (the office) changes before the test's job starts. */
    private static void put(String path, String json) throws IOException {
        HttpURLConnection connection = connect(path);
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Anything but 200 fails the test before the app is exercised.
        assertEquals(200, connection.getResponseCode());
    }

    private static HttpURLConnection connect(String path) throws IOException {
        // Appends alice's token as the query, so a path passed in must not carry a query of its
        // own.
        return (HttpURLConnection) new URL("http://" + Fixtures.server() + path + "?user_credentials=alice-token")
                .openConnection();
    }

    // Views

    /** The shown views with this id under view. */
    private static List<View> shown(View view, int id) {
        List<View> out = new ArrayList<>();
        // isShown requires this view and every ancestor to be visible. Children are still searched
        // under hidden parents, unlike Fixtures.views, but they fail isShown there.
        if (view.getId() == id && view.isShown()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(shown(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return out;
    }
}
