/*
 * Drives the job details screen, the job creator, the offline job list and the messaging screens
 * under Robolectric, then checks what they changed by reading the stub server's JSON over HTTP or
 * the local database. Each test starts from the state the @Before method sets up and acts through
 * views, menu items and dialogs. After each step it calls idle() so queued main-thread work runs,
 * and it uses runStartedSends, runSync or runDownload to carry out the uploads and downloads the
 * app queued. The private helpers at the bottom open screens, find rows, pickers and dialogs, and
 * fetch and search server records, with createdJob and serverThread reading through get.
 */
package com.drabelia.android;

import static com.drabelia.android.Fixtures.byId;
import static com.drabelia.android.Fixtures.child;
import static com.drabelia.android.Fixtures.fragment;
import static com.drabelia.android.Fixtures.idle;
import static com.drabelia.android.Fixtures.open;
import static com.drabelia.android.Fixtures.reportsMenu;
import static com.drabelia.android.Fixtures.runStartedSends;
import static com.drabelia.android.Fixtures.serverJob;
import static com.drabelia.android.Fixtures.tab;
import static com.drabelia.android.Fixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drabelia.android.db.Daos;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.model.NewCustomer;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.service.FileDownloadService;
import com.drabelia.android.ui.MainActivity;
import com.drabelia.android.ui.MessagingActivity;
import com.drabelia.android.ui.dialog.EmailPickerDialogFragment;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.ui.jobcreator.JobEditorFragment;
import com.drabelia.android.ui.jobcreator.OfflineJobActivity;
import com.drabelia.android.ui.jobdetail.CustomFieldsFragment;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.ui.jobdetail.JobInvoiceFragment;
import com.drabelia.android.ui.messaging.CreateThreadFragment;
import com.drabelia.android.ui.messaging.ThreadListFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs done from the job screen's Fields and Invoice tabs and its reports, the job creator's asset and offline
 * jobs, and new and archived conversations, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldsAndReportsTest {

    /** Signed in as alice, as after a login: her jobs stored, the server's user session fetched by the sync. */
    @Before
    public void signIn() throws Exception {
        Fixtures.signIn();
    }

    // 5. Custom fields

    @Test
    public void editedFieldsReachTheServerWhenTheFieldsTabIsLeft() throws Exception {
        // Opening a job goes through controller(), so the screen is fully set up and idle before a
        // tab is chosen.
        JobDetailsActivity activity = open(1002L);
        CustomFieldsFragment fields = tab(activity, "Fields", CustomFieldsFragment.class);
        ((EditText) fields.getView().findViewWithTag(field(1212).getUuid())).setText("1640");
        // Switching to another tab is what makes the Fields tab send its edits; nothing is sent
        // while the text is only typed.
        tab(activity, "Invoice", JobInvoiceFragment.class);
        runStartedSends();

        // The server's copy of the job is read back, and its custom_fields entry with id 1212 must
        // now hold the typed value.
        assertEquals("1640", byId(serverJob(1002).getAsJsonArray("custom_fields"), 1212).get("value").getAsString());
    }

    @Test
    public void aSectionHeaderFoldsAndUnfoldsTheFieldsBelowIt() throws Exception {
        // A section header field is added to the job's stored fields before the screen opens, so
        // the Fields tab builds a folding section for it.
        CustomField header = GsonInstance.getInstance().fromJson(
                "{\"id\": 1210, \"label\": \"Pump\", \"type\": \"section_header\", \"order\": 0}", CustomField.class);
        header.job = Daos.get(Job.class).queryForId(1002L);
        Daos.get(CustomField.class).create(header);

        ActivityController<JobDetailsActivity> controller = controller(1002L);
        CustomFieldsFragment fields = tab(controller.get(), "Fields", CustomFieldsFragment.class);
        View section = fields.getView().findViewWithTag(header.getUuid());
        // Fields under a new header start folded: the field with id 1212 lies inside the section
        // view but is not shown.
        assertFalse(section.findViewWithTag(field(1212).getUuid()).isShown());
        // Clicking the header view, tagged "head_" plus the header's uuid, unfolds the section.
        fields.getView().findViewWithTag("head_" + header.getUuid()).performClick();
        assertTrue(section.findViewWithTag(field(1212).getUuid()).isShown());

        // without auto-hide, a section folded again keeps its folded arrow when the screen is built again
        App.prefs().setAutoHideSections(false);
        // The second click folds the section again with auto-hide off, which is the state
        // recreate() must bring back.
        fields.getView().findViewWithTag("head_" + header.getUuid()).performClick();
        assertFalse(section.isShown());
        // recreate() builds a new activity, so the fragment and view are looked up again from
        // controller.get() rather than reused.
        controller.recreate();
        idle();
        View view = tab(controller.get(), "Fields", CustomFieldsFragment.class).getView();
        // The check uses a tolerance of 0, so the arrow's rotation must be exactly 180 degrees.
        assertEquals(180f, view.findViewWithTag("head_" + header.getUuid())
                .findViewById(R.id.custom_field_section_header_button).getRotation(), 0f);
    }

    @Test
    public void aPickListWithNoValueShowsItsPlaceholder() throws Exception {
        // A pick list whose value is null is stored for job 1002 before the screen opens.
        CustomField pickList = GsonInstance.getInstance().fromJson(
                "{\"id\": 1217, \"label\": \"Pump make\", \"type\": \"pick_list\", \"order\": 7, \"value\": null}",
                CustomField.class);
        pickList.job = Daos.get(Job.class).queryForId(1002L);
        Daos.get(CustomField.class).create(pickList);

        CustomFieldsFragment fields = tab(open(1002L), "Fields", CustomFieldsFragment.class);
        // With no value, the pick list's view shows the placeholder text rather than an empty
        // string.
        assertEquals("Select…", ((TextView) fields.getView().findViewWithTag(pickList.getUuid())).getText().toString());
    }

    @Test
    public void aScannedBarcodeIsAddedToTheFieldAndSent() throws Exception {
        // The camera permission is granted first, so tapping the scan button starts the scanner
        // rather than asking for permission.
        shadowOf(App.get()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<JobDetailsActivity> controller = controller(1001L);
        JobDetailsActivity activity = controller.get();
        // The job is accepted first and the test waits until the stored confirmation reads
        // "accepted" before it opens the Fields tab.
        activity.findViewById(R.id.job_details_accept_button).performClick();
        Fixtures.await("accepted", () -> isAccepted(1001L));
        CustomFieldsFragment fields = tab(activity, "Fields", CustomFieldsFragment.class);
        String uuid = field(1111).getUuid();
        // The scan button of a field carries the tag "b" followed by the field's uuid.
        fields.getView().findViewWithTag("b" + uuid).performClick();
        // The scan is started for a result; the test takes that intent so it can answer it later.
        Intent scan = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertNotNull(scan);

        // The activity is paused before the result arrives and resumed after, as when the
        // scanner's screen covers it on a device.
        controller.pause();
        // The result carries the code in a string list under SCAN_RESULT, the shape the screen
        // reads back.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SCAN_RESULT", new ArrayList<>(Arrays.asList("SN-99812"))));
        controller.resume();
        idle();
        // The expected text ends in one space: the field shows the scanned code followed by a
        // space, and the same string must reach the server.
        assertEquals("SN-99812 ", ((TextView) fields.getView().findViewWithTag(uuid)).getText().toString());
        // Leaving the tab sends the scan, as it sends the other edits.
        tab(activity, "Invoice", JobInvoiceFragment.class);
        // As with typed edits, the switch to the Invoice tab queues the send, and runStartedSends
        // carries it out.
        runStartedSends();

        assertEquals("SN-99812 ", byId(serverJob(1001).getAsJsonArray("custom_fields"), 1111).get("value").getAsString());
    }

    // 6. Invoice: line items and reports

    @Test
    public void editingAndDeletingLineItemsUpdatesTheServersInvoice() throws Exception {
        JobDetailsActivity activity = open(1002L);
        JobInvoiceFragment invoice = tab(activity, "Invoice", JobInvoiceFragment.class);
        // Rows are read from the invoice list's laid-out children, so the line items must fit on
        // screen for row() to find them.
        ListView list = invoice.getView().findViewById(R.id.invoice_items_list);
        View labour = row(list, "LAB Labour (per hour)");
        // A click on the labour row opens the line item editor as a child fragment of the invoice
        // tab.
        list.performItemClick(labour, list.getPositionForView(labour), 0);
        idle();
        View editor = child(invoice, com.drabelia.android.ui.LineItemEditor.class).getView();
        ((EditText) editor.findViewById(R.id.line_item_actual_quantity)).setText("2");
        // Accepting the editor saves the new actual quantity of 2; the send it queues runs after
        // idle() has let the save finish.
        editor.findViewById(R.id.line_item_editor_accept_button).performClick();
        idle();
        runStartedSends();
        assertEquals(2.0, byCode(serverInvoiceItems(), "LAB").get("actual_quantity").getAsDouble(), 0);

        // Each row has its own delete button, found inside the row for the call-out fee.
        row(list, "CALL Call-out fee").findViewById(R.id.invoice_item_delete).performClick();
        idle();
        // A confirmation dialog may or may not be shown; only a showing AlertDialog is answered
        // with its positive button.
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof AlertDialog && confirm.isShowing()) {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        runStartedSends();
        // byCode returns null when no line item has the code, so null here means the server's
        // invoice no longer holds the call-out fee.
        assertEquals(null, byCode(serverInvoiceItems(), "CALL"));
        // The deleted row must also be gone from the invoice list on screen.
        assertFalse(texts(invoice.getView()).contains("CALL Call-out fee"));
    }

    @Test
    public void theInvoiceAndStatusReportPdfsAreSavedToDownloads() throws Exception {
        // Writing to the public Download directory needs this permission, so it is granted before
        // any download starts.
        shadowOf(App.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public Download directory lies in the external storage the app's file provider shares.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The external storage root is set to the parent of Download, so the Download folder lies
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        JobDetailsActivity activity = open(1002L);
        // Each report menu item starts the download service, and runDownload runs that request to
        // the end before the next menu item is used.
        reportsMenu(activity, R.id.menu_reports_invoice_download);
        runDownload();
        reportsMenu(activity, R.id.menu_reports_status_download);
        runDownload();

        // Both reports must exist as files in Download, one named from the invoice number and one
        // from the job id.
        for (String name : new String[]{"vwork_invoice_INV-1002.pdf", "vwork_job_receipt_1002.pdf"}) {
            File pdf = new File(downloads, name);
            assertTrue(name, pdf.isFile());
            // ISO-8859-1 turns each byte into one character, so the file's first four bytes are
            // compared with the PDF signature unchanged.
            assertTrue(name, new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
    }

    @Test
    public void aQuoteWithoutAnInvoiceStillSavesItsStatusReport() throws Exception {
        shadowOf(App.get()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // The quote loses its invoice in the database before its screen opens, so the screen is
        // built for a job with no invoice.
        Job quote = Daos.get(Job.class).queryForId(1003L);
        quote.invoice = null;
        Daos.get(Job.class).update(quote);
        JobDetailsActivity activity = open(1003L);
        reportsMenu(activity, R.id.menu_reports_status_download);
        runDownload();

        // Only the status report is checked; its file name carries the job id 1003.
        assertTrue(new File(downloads, "vwork_job_receipt_1003.pdf").isFile());
    }

    @Test
    public void theInvoiceAndStatusReportAreEmailedToThePickedAddresses() throws Exception {
        // A user sync runs before the screen opens, as in the other tests that run the sync first.
        Fixtures.runSync("USER_SYNC_REQUEST");
        JobDetailsActivity activity = open(1003L);
        // The quote's invoice goes to the customer's billing contact.
        reportsMenu(activity, R.id.menu_reports_invoice_email);
        // emailPicker returns the view of the picker dialog the menu item just opened.
        View picker = emailPicker(activity);
        ((CheckBox) picker.findViewById(R.id.email_picker_billing_contact)).setChecked(true);
        picker.findViewById(R.id.email_picker_button_send).performClick();
        idle();
        // The send-only sync uploads the queued email request to the server.
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        // The status report goes to a typed address.
        reportsMenu(activity, R.id.menu_reports_status_email);
        // The picker is looked up again, since the status report opens a new dialog.
        picker = emailPicker(activity);
        ((CheckBox) picker.findViewById(R.id.email_picker_custom_checkbox)).setChecked(true);
        ((EditText) picker.findViewById(R.id.email_picker_custom_edittext)).setText("site.office@example.com");
        picker.findViewById(R.id.email_picker_button_send).performClick();
        idle();
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");

        // Each server email record becomes one "report address" string per address, so both emails
        // can be compared as one list.
        List<String> sent = new ArrayList<>();
        for (JsonElement email : serverJob(1003).getAsJsonArray("emails_sent")) {
            // The app sends the picked addresses as one comma-separated list.
            for (String address : email.getAsJsonObject().get("emails").getAsString().split(",")) {
                sent.add(email.getAsJsonObject().get("report").getAsString() + " " + address.trim());
            }
        }
        // An empty address gives the entry "invoice "; remove drops the first such entry, if any,
        // before the comparison.
        sent.remove("invoice ");
        // The order follows the server's emails_sent array: the invoice to the billing contact
        // first, then the receipt to the typed address.
        assertEquals(Arrays.asList("invoice accounts@harbourcafe.example", "receipt site.office@example.com"), sent);
    }

    // 9. Job creation

    @Test
    public void anAssetChosenInTheJobCreatorIsPostedWithTheJob() throws Exception {
        // The user sync and the stored templates come first, because the creator is launched here
        // from template 900.
        Fixtures.runSync("USER_SYNC_REQUEST");
        Fixtures.storeTemplates();
        CreateJobActivity activity = Robolectric.buildActivity(CreateJobActivity.class,
                CreateJobActivity.getLaunchIntent(App.get(), 0, 900L, null)).setup().get();
        idle();
        activity.findViewById(R.id.new_job_select_asset_button).performClick();
        idle();
        // The asset selector is a dialog fragment added under the tag "asset_selector".
        DialogFragment assets = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("asset_selector");
        ListView list = assets.getView().findViewById(R.id.select_asset_list);
        // pump keeps the index of the last row that names the irrigation pump; it stays -1 if no
        // row does.
        int pump = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built from the adapter, so rows that are not laid out on screen are
            // searched as well.
            View row = list.getAdapter().getView(i, null, list);
            pump = texts(row).contains("Irrigation pump") ? i : pump;
        }
        // The click passes no view, only the position and the adapter's id for that row.
        list.performItemClick(null, pump, list.getAdapter().getItemId(pump));
        idle();
        assertEquals("Irrigation pump", ((TextView) activity.findViewById(R.id.new_job_asset_name)).getText().toString());
        // Finishing sends the job rather than starting another, and the send-only sync then posts
        // it to the server.
        finishEditing(activity);
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");

        // createdJob finds the posted job by its template name among the records with an id above
        // 2000.
        JsonObject created = createdJob("Service call");
        assertNotNull(created);
        // The asset picked in the dialog must arrive as the job's asset_id, 202.
        assertEquals(202, created.get("asset_id").getAsLong());
    }

    @Test
    public void aCustomerCreatedInTheJobCreatorIsStoredOnceWhenAnotherJobIsCreated() throws Exception {
        Fixtures.storeTemplates();
        CreateJobActivity activity = Robolectric.buildActivity(CreateJobActivity.class,
                CreateJobActivity.getLaunchIntent(App.get(), 0, 900L, null)).setup().get();
        idle();
        activity.findViewById(R.id.new_job_add_customer_button).performClick();
        idle();
        // The new customer dialog is the fragment tagged "create_customer"; only a customer name
        // is filled in.
        View customer = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("create_customer")).getView();
        ((EditText) customer.findViewById(R.id.create_customer_customer_name)).setText("Lakeside Motel");
        customer.findViewById(R.id.create_customer_create_button).performClick();
        idle();
        // The first "done" is answered with the positive button, which starts a second job in the
        // same creator; finishEditing then stores that second job.
        shadowOf(activity).clickMenuItem(R.id.menu_job_editor_done);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        finishEditing(activity);

        // Two NewJob rows are stored but only one NewCustomer row, so the customer created for the
        // first job is not stored again for the second.
        assertEquals(2, Daos.get(NewJob.class).queryForAll().size());
        assertEquals(1, Daos.get(NewCustomer.class).queryForAll().size());
    }

    @Test
    public void offlineJobsAreListedUntilTheyAreSent() throws Exception {
        Fixtures.storeTemplates();
        CreateJobActivity creator = Robolectric.buildActivity(CreateJobActivity.class,
                CreateJobActivity.getLaunchIntent(App.get(), 0, 900L, null)).setup().get();
        idle();
        // The job is finished while offline, so it stays a NewJob row until a sync sends it.
        finishEditing(creator);

        OfflineJobActivity activity = Robolectric.buildActivity(OfflineJobActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.select_offline_job_list);
        // The offline list shows exactly one entry, the job just created from the service call
        // template.
        assertEquals(1, list.getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).toString().contains("Service call"));
        // While the unsent jobs are on screen they are held back; going back to the main screen lets them go.
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");
        // With the offline list open the sync leaves the job unsent: its NewJob row is still
        // there.
        assertEquals(1, Daos.get(NewJob.class).queryForAll().size());
        activity.onBackPressed();
        // Leaving the list and building the main screen lets the next sync send the job.
        Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");

        // Once sent, the NewJob row is deleted and the job shows up on the server.
        assertTrue(Daos.get(NewJob.class).queryForAll().isEmpty());
        assertNotNull(createdJob("Service call"));
    }

    // 10. Messaging

    @Test
    public void aNewConversationAboutAJobIsCreatedOnTheServer() throws Exception {
        Fixtures.runSync("USER_SYNC_REQUEST");
        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class,
                MessagingActivity.getIntent(App.get(), 1002L)).setup().get();
        idle();
        CreateThreadFragment create = fragment(activity, CreateThreadFragment.class);
        View root = create.getView();
        View enable = root.findViewById(R.id.create_thread_prompt_button);
        // The screen may first show a prompt button; it is clicked only when it exists and is
        // shown.
        if (enable != null && enable.isShown()) {
            enable.performClick();
            idle();
        }
        // the partner picked, then, back from the job question, dropped again
        CheckBox partner = root.findViewById(R.id.create_thread_to_partner_dispatcher);
        // The partner dispatcher box is checked, the recipient step is passed, then back is
        // pressed and the box is cleared again, so the thread is created without a partner.
        partner.performClick();
        root.findViewById(R.id.create_thread_selected_recipients_button).performClick();
        idle();
        activity.onBackPressed();
        partner.performClick();
        // The recipients grid holds its list inside it, and getWrappedList is called through
        // reflection to reach that ListView.
        ListView recipients = (ListView) ReflectionHelpers.callInstanceMethod(
                root.findViewById(R.id.create_thread_recipients_grid), "getWrappedList");
        // bob keeps the index of the last row naming that user; it stays -1 if none matches.
        int bob = -1;
        for (int i = 0; i < recipients.getCount(); i++) {
            View row = recipients.getAdapter().getView(i, null, recipients);
            bob = texts(row).contains("Bob Helper") ? i : bob;
        }
        recipients.performItemClick(null, bob, recipients.getAdapter().getItemId(bob));
        root.findViewById(R.id.create_thread_selected_recipients_button).performClick();
        idle();
        // The thread is tied to the job the screen was opened for, 1002.
        root.findViewById(R.id.create_thread_about_job_current).performClick();
        idle();
        ((EditText) root.findViewById(R.id.create_message_subject_text)).setText("Pump parts on back order");
        root.findViewById(R.id.create_thread_done_button).performClick();

        // The thread is created in the background, so the test polls the server until a thread
        // with the subject exists.
        Fixtures.await("thread on the server", () -> serverThread("Pump parts on back order") != null);
        JsonObject thread = serverThread("Pump parts on back order");
        assertEquals(1002, thread.get("job_id").getAsLong());
        // The users object must have the key "2", the id of the recipient picked in the list.
        assertTrue(thread.get("users").toString(), thread.getAsJsonObject("users").has("2"));
        // partner_id is null because the partner was checked and then cleared.
        assertTrue(thread.get("partner_id").isJsonNull());
    }

    @Test
    public void archivedConversationsAreArchivedOnTheServerAtTheNextSync() throws Exception {
        Fixtures.runSync("USER_SYNC_REQUEST");
        // The id of the first thread in the fixture data is the thread that gets archived.
        String threadId = Fixtures.data().getAsJsonArray("threads").get(0).getAsJsonObject().get("id").getAsString();
        MessagingActivity activity = Robolectric.buildActivity(MessagingActivity.class).setup().get();
        ListView threads = activity.findViewById(android.R.id.list);
        // The list loads in the background, so the test waits for both threads before it looks for
        // the one to archive.
        Fixtures.await("threads", () -> threads.getCount() == 2);
        int position = -1;
        for (int i = 0; i < threads.getCount(); i++) {
            position = threadId.equals(((MessagingThread) threads.getItemAtPosition(i)).id) ? i : position;
        }
        threads.setItemChecked(position, true);
        // AbsListView keeps the action mode and its callback in private fields; the test calls the
        // callback's archive item directly, as a tap on the action bar item would.
        ActionMode mode = ReflectionHelpers.getField(threads, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener callback = ReflectionHelpers.getField(threads, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_archive_thread));
        idle();
        // The thread leaves the list at once, before the server knows of the archive.
        Fixtures.await("list without the thread", () -> threads.getCount() == 1);

        // The archive becomes final 15 s later, with the sync after that.
        Thread.sleep(15500);
        Fixtures.runSync("USER_SYNC_REQUEST");
        JsonElement onServer = Fixtures.serverGet("/mobile/v4/threads.json?user_credentials=alice-token");
        assertFalse(onServer.toString().contains(threadId));
        // After the sync the thread is gone from the server's list and from the local database.
        assertEquals(null, Daos.getStringId(MessagingThread.class).queryForId(threadId));
    }

    // The app's pieces as Android runs them

    private static ActivityController<JobDetailsActivity> controller(long jobId) throws SQLException {
        // The intent is built from the stored job's _id and is_quote, so the job must already be
        // in the database.
        Job job = Daos.get(Job.class).queryForId(jobId);
        // setup() runs the activity through create, start and resume, and idle() then lets its
        // loading finish.
        ActivityController<JobDetailsActivity> controller = Robolectric.buildActivity(JobDetailsActivity.class,
                JobDetailsActivity.newIntent(App.get(), job._id, job.is_quote)).setup();
        idle();
        return controller;
    }

    /**
     * The checked SQLException is rethrown as IllegalStateException, so callers such as the
     * condition polled by Fixtures.await need not handle it.
     */
    private static boolean isAccepted(long jobId) {
        try {
            return "accepted".equals(Daos.get(Job.class).queryForId(jobId).confirmation);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static CustomField field(long id) throws SQLException {
        return Daos.get(CustomField.class).queryForId(id);
    }

    /**
     * The first added EmailPickerDialogFragment is taken; a picker that was removed is skipped.
     */
    private static View emailPicker(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EmailPickerDialogFragment && fragment.isAdded()) {
                return fragment.getView();
            }
        }
        // If no picker is open, the test fails here rather than on a null view.
        throw new AssertionError("no email picker");
    }

    /** Runs the FileDownloadService the app started, as Android runs an IntentService. */
    private static void runDownload() {
        // Services started before the download, and not for FileDownloadService, are taken off the
        // queue and dropped; one FileDownloadService start must be queued.
        Intent intent = shadowOf(App.get()).getNextStartedService();
        while (!FileDownloadService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(App.get()).getNextStartedService();
        }
        // The service is created but never started; its protected onHandleIntent is called through
        // reflection, so the download runs on the test thread before this method returns.
        FileDownloadService service = Robolectric.buildService(FileDownloadService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        idle();
    }

    /** The job editor's done item, answered "send" where the app asks whether to add another. */
    private static void finishEditing(CreateJobActivity activity) {
        // The negative button is the answer that sends the job without starting another one.
        shadowOf(activity).clickMenuItem(R.id.menu_job_editor_done);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    // The stub server's state, read over HTTP

    private static JsonArray serverInvoiceItems() throws IOException {
        // The line items are read from job 1002's invoice on the server, so these checks only hold
        // for that job.
        return serverJob(1002).getAsJsonObject("invoice").getAsJsonArray("line_items");
    }

    /**
     * A record counts only if its id is above 2000 and its template name matches; the first such
     * record in the server's order is returned, or null if none.
     */
    private static JsonObject createdJob(String templateName) throws IOException {
        for (JsonElement job : get("/mobile/v4/jobs.json").getAsJsonArray()) {
            JsonObject record = job.getAsJsonObject();
            if (record.get("id").getAsLong() > 2000 && templateName.equals(record.get("template_name").getAsString())) {
                return record;
            }
        }
        return null;
    }

    private static JsonObject serverThread(String subject) {
        try {
            for (JsonElement header : get("/mobile/v4/threads.json").getAsJsonArray()) {
                // Each thread header is followed by a second request for that thread's messages,
                // which holds the subject and the fields the test checks.
                JsonObject thread = get("/mobile/v4/threads/" + header.getAsJsonObject().get("id").getAsString()
                        + "/messages.json").getAsJsonObject();
                // The first thread whose subject matches is returned; null means none matches yet,
                // which keeps Fixtures.await polling.
                if (subject.equals(thread.get("subject").getAsString())) {
                    return thread;
                }
            }
            return null;
        } catch (IOException e) {
            // IOException is rethrown unchecked so the method can run inside the polled condition.
            throw new IllegalStateException(e);
        }
    }

    private static JsonElement get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://" + Fixtures.server() + path + "?user_credentials=alice-token").openConnection();
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, connection.getResponseCode());
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    /**
     * Returns the first item whose code equals the given one, or null when none does; every item
     * must have a string code.
     */
    private static JsonObject byCode(JsonArray items, String code) {
        for (JsonElement item : items) {
            if (code.equals(item.getAsJsonObject().get("code").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    // Views

    private static View row(ListView list, String text) {
        // Only the children currently laid out are searched, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the texts the list does show, so a missing row can be told
        // apart from an empty list.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }
}
