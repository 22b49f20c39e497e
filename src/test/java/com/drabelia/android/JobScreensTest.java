/*
 * Robolectric tests that drive the job details screen, its tabs and the job creator, and check the
 * results in both the local database and the stub server. Each test starts from the signed-in
 * state set up by `signIn`. A test acts on views or dialogs, then runs the main looper with `idle`
 * or `await`, delivers queued sends with `runStartedSends` or `runSendOnlySync`, and finally reads
 * the server's copy over HTTP with `serverJob` or `serverJobs`. The local DAOs, the stub server
 * and the app preferences carry state between these steps, so each test's actions must run in this
 * order. The last group of tests calls the job state and conditional logic helpers directly,
 * without any screen.
 */
package com.drabelia.android;

import static com.drabelia.android.Fixtures.await;
import static com.drabelia.android.Fixtures.byId;
import static com.drabelia.android.Fixtures.child;
import static com.drabelia.android.Fixtures.fragment;
import static com.drabelia.android.Fixtures.idle;
import static com.drabelia.android.Fixtures.open;
import static com.drabelia.android.Fixtures.runStartedSends;
import static com.drabelia.android.Fixtures.tab;
import static com.drabelia.android.Fixtures.texts;
import static com.drabelia.android.Fixtures.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.drabelia.android.db.Daos;
import com.drabelia.android.db.JobWriter;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Customer;
import com.drabelia.android.model.Hazard;
import com.drabelia.android.model.HazardUpdate;
import com.drabelia.android.model.Invoice;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.LineItemUpdate;
import com.drabelia.android.model.NewCustomField;
import com.drabelia.android.model.NewJob;
import com.drabelia.android.model.NewStep;
import com.drabelia.android.model.Pricebook;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.sync.CannedResponseFetcher;
import com.drabelia.android.sync.CustomerFetcher;
import com.drabelia.android.sync.HazardTemplateFetcher;
import com.drabelia.android.sync.JobCreateWorker;
import com.drabelia.android.sync.SyncEvents;
import com.drabelia.android.ui.HazardsFragment;
import com.drabelia.android.ui.LineItemEditor;
import com.drabelia.android.ui.PricebookChooser;
import com.drabelia.android.ui.dialog.CreateCustomerFragment;
import com.drabelia.android.ui.jobcreator.CreateJobActivity;
import com.drabelia.android.ui.jobcreator.SelectCustomerDialogFragment;
import com.drabelia.android.ui.jobdetail.CustomFieldsFragment;
import com.drabelia.android.ui.jobdetail.JobDetailsActivity;
import com.drabelia.android.ui.jobdetail.JobDetailsFragment;
import com.drabelia.android.ui.jobdetail.JobInvoiceFragment;
import com.drabelia.android.ui.jobdetail.JobNotesFragment;
import com.drabelia.android.ui.jobdetail.JobStepsFragment;
import com.drabelia.android.ui.jobdetail.MapTabFragment;
import com.drabelia.android.ui.jobdetail.NoteEditorDialogFragment;
import com.drabelia.android.ui.jobdetail.SelectReasonFragment;
import com.drabelia.android.ui.jobdetail.SelectWorkerFragment;
import com.drabelia.android.ui.osh.EditHazardFragment;
import com.drabelia.android.ui.osh.SelectHazardTemplateDialogFragment;
import com.drabelia.android.util.ConditionalLogicValidator;
import com.drabelia.android.util.JobStateChecker;
import com.drabelia.android.util.NewJobConditionalLogicValidator;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The job screen (JobDetailsActivity and its tabs), the jobs done from it against the stub server, the job creator
 * and the rules a job rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class JobScreensTest {

    /** Signed in as alice, as after a login: her jobs stored, the server's user session fetched by the sync. */
    @Before
    public void signIn() throws Exception {
        // Every test relies on what this leaves behind: jobs 1001, 1002 and 1003 in the local
        // database and a live stub server that answers for "alice-token".
        Fixtures.signIn();
    }

    @Test
    public void jobScreenShowsEachTabWithTheJobsData() throws Exception {
        // `titles`, `pages` and `shown` are parallel by index, so entry i of each describes the
        // same tab, and their order must match the activity's tab order.
        JobDetailsActivity activity = open(1002L);
        TabLayout tabs = activity.findViewById(R.id.job_details_tab_layout);
        ViewPager pager = activity.findViewById(R.id.job_details_container);
        String[] titles = {"Details", "Notes", "Health & Safety", "Steps", "Fields", "Invoice", "Map"};
        List<Class<? extends Fragment>> pages = Arrays.asList(JobDetailsFragment.class, JobNotesFragment.class,
                HazardsFragment.class, JobStepsFragment.class, CustomFieldsFragment.class, JobInvoiceFragment.class,
                MapTabFragment.class);
        // There are six rows here and seven tabs, so the `i < shown.length` guard skips the text
        // check for the Map tab (index 6). Its content is checked below through a marker and the
        // info window instead.
        String[][] shown = {
                {"J-1002", "Repair pump", "Seal kit collected from depot."},
                {"Gate code 2580.", "Seal kit collected from depot."},
                {"Wet ground near the pump shed"},
                {"1. Collect parts", "2. Repair pump", "3. Test run"},
                {"Fault description", "Pump loses pressure after ten minutes", "Parts replaced", "Seal"},
                {"CALL Call-out fee", "LAB Labour (per hour)", "1.5 × $85.00", "$ 187.50", "$ 215.62"},
        };
        // The tab count must equal the seven titles exactly, so adding or removing a tab breaks
        // this test even before any per-tab check runs.
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            // Each tab is selected and the looper is run so the ViewPager settles. The pager's
            // current item must then equal the tab index, which ties each tab to its page
            // position.
            tabs.getTabAt(i).select();
            idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment page = fragment(activity, pages.get(i));
            if (i < shown.length) {
                // The failure message includes every text on the page, so a missing string can be
                // found without rerunning the test.
                assertTrue(titles[i] + ": " + texts(page.getView()), texts(page.getView()).containsAll(Arrays.asList(shown[i])));
            }
        }

        // The map tab: a tap on the second step's marker shows it in the tab's info window.
        MapView mapView = fragment(activity, MapTabFragment.class).getView().findViewById(R.id.map);
        // The one-element array lets the lambda hand the map out. `map[0]` is read straight after
        // `getMapAsync`, so the callback must already have run by then; otherwise `map[0]` is null
        // and the loop throws.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        // The loop keeps the last marker titled "2. Repair pump". If no marker has that title,
        // `repair` stays null and null is passed to `clickMarker`.
        Marker repair = null;
        for (Marker marker : map[0].getMarkers()) {
            repair = "2. Repair pump".equals(marker.getTitle()) ? marker : repair;
        }
        map[0].clickMarker(repair);
        // Advances the main looper's clock by one second, so work posted with a delay after the
        // marker tap runs before the info window is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page's view is looked up again after the looper has run, and the info window's title
        // and snippet are read from it.
        View page = fragment(activity, MapTabFragment.class).getView();
        assertEquals("2. Repair pump", ((TextView) page.findViewById(R.id.map_info_window_title)).getText().toString());
        assertEquals("455 Ridge Road, Hamilton 3210",
                ((TextView) page.findViewById(R.id.map_info_window_snippet)).getText().toString());
    }

    @Test
    public void acceptingAnOfferedJobConfirmsItOnTheServer() throws Exception {
        // Job 1001 is the offered job: it is the one with accept and decline buttons, and it is
        // refused step completion further down.
        JobDetailsActivity activity = open(1001L);
        activity.findViewById(R.id.job_details_accept_button).performClick();
        View acceptDecline = activity.findViewById(R.id.job_details_accept_decline);
        // Polls until both the stored confirmation and the hidden button row agree. The database
        // write and the UI change are not guaranteed to land together, so checking only one of
        // them could pass too early.
        await(() -> "accepted".equals(Daos.get(Job.class).queryForId(1001L).confirmation)
                && acceptDecline.getVisibility() == View.GONE);

        // Reading the job back from the server shows that the acceptance was sent, not just stored
        // locally.
        assertEquals("accepted", serverJob(1001, "alice-token").get("confirmation").getAsString());
    }

    @Test
    public void decliningWithAReasonSendsTheChosenReason() throws Exception {
        // Canned responses are fetched first so the decline reason dialog has entries to list.
        new CannedResponseFetcher(App.get(), new SyncEvents()).fetch(0, 100);
        JobDetailsActivity activity = open(1001L);
        activity.findViewById(R.id.job_details_decline_button).performClick();
        idle();
        SelectReasonFragment reasons = fragment(activity, SelectReasonFragment.class);
        ListView list = ((AlertDialog) reasons.getDialog()).getListView();
        // The reason at position 1 is the one chosen. The item click passes 1 as both position and
        // id.
        assertEquals("Outside my area", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        // Finishing the activity is the sign that the decline has been handled, so the server
        // checks below run only after it.
        await(activity::isFinishing);

        // The server must hold both the "declined" confirmation and the exact reason text that was
        // picked.
        JsonObject declined = serverJob(1001, "alice-token");
        assertEquals("declined", declined.get("confirmation").getAsString());
        assertEquals("Outside my area", declined.get("decline_reason").getAsString());
        assertEquals(Job.CONFIRMATION_STATE_DECLINED, Daos.get(Job.class).queryForId(1001L).confirmation);
    }

    @Test
    public void reassigningAJobHandsItToTheChosenWorker() throws Exception {
        // Job 1003 is reassigned here. The same id is read as a quote in the job state rules test.
        JobDetailsActivity activity = open(1003L);
        activity.findViewById(R.id.job_details_options_button).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem reassign = null;
        // Scans the options menu for a title starting with "Reassign". If several match, the last
        // one wins; if none match, null reaches the click listener.
        for (int i = 0; i < options.getMenu().size(); i++) {
            MenuItem item = options.getMenu().getItem(i);
            reassign = item.getTitle().toString().startsWith("Reassign") ? item : reassign;
        }
        // The shadow's click listener is called directly, because the popup menu is not shown in a
        // window that can be tapped.
        shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(reassign);
        idle();
        ListView workers = fragment(activity, SelectWorkerFragment.class).getView().findViewById(R.id.reassign_select_worker_list);
        // The worker list has exactly one entry, and its first text must be "Bob Helper".
        assertEquals(1, workers.getCount());
        assertEquals("Bob Helper", texts(workers.getAdapter().getView(0, null, workers)).get(0));
        // The adapter's own item id is passed so the fragment's click handler gets the id it would
        // see from a real tap.
        workers.performItemClick(null, 0, workers.getAdapter().getItemId(0));
        await(activity::isFinishing);

        // After reassignment the job is gone locally. `get` returns null on any non-200 reply, so
        // null for "alice-token" means alice can no longer read the job. Bob's token sees it with
        // user_id 2.
        assertNull(Daos.get(Job.class).queryForId(1003L));
        assertNull(serverJob(1003, "alice-token"));
        assertEquals(2, serverJob(1003, "bob-token").get("user_id").getAsLong());
    }

    @Test
    public void completingTheNextStepSendsItToTheServer() throws Exception {
        JobDetailsActivity activity = open(1002L);
        // The `tab` helper is used to reach the Steps tab's fragment, and the step rows are read
        // from its list view.
        ListView steps = tab(activity, "Steps", JobStepsFragment.class).getView().findViewById(R.id.step_list_view);
        // Child 1 is the second row, step 1202. Its `completed_at` is set locally at once, before
        // anything is sent.
        steps.getChildAt(1).performClick();
        assertNotNull(Daos.get(Step.class).queryForId(1202L).completed_at);
        // Once the queued sends are delivered, the StepCompletion queue must be empty. A leftover
        // row means the send failed or was never started.
        runStartedSends();

        assertTrue(Daos.get(StepCompletion.class).queryForAll().isEmpty());
        JsonObject step = byId(serverJob(1002, "alice-token").getAsJsonArray("steps"), 1202);
        assertFalse(step.get("completed_at").isJsonNull());
        // Only the tapped step changes. Step 1203 stays uncompleted on the server.
        assertTrue(byId(serverJob(1002, "alice-token").getAsJsonArray("steps"), 1203).get("completed_at").isJsonNull());
    }

    @Test
    public void addingANoteSendsItWithTheJob() throws Exception {
        JobDetailsActivity activity = open(1002L);
        JobNotesFragment notes = tab(activity, "Notes", JobNotesFragment.class);
        // The add button opens the note editor as a child fragment of the Notes tab, which is why
        // `child` is used to find it.
        notes.getView().findViewById(R.id.job_notes_fab).performClick();
        idle();
        NoteEditorDialogFragment editor = child(notes, NoteEditorDialogFragment.class);
        ((EditText) editor.getDialog().findViewById(R.id.note_editor_text)).setText("Pump primed, pressure holds at 4 bar.");
        ((AlertDialog) editor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The note is sent only after the dialog's positive button has been handled and the looper
        // has run. Sending earlier would find nothing queued.
        runStartedSends();

        // The bodies are collected so that a failure message lists every note the server holds.
        List<String> bodies = new ArrayList<>();
        for (JsonElement note : serverJob(1002, "alice-token").getAsJsonArray("notes")) {
            bodies.add(note.getAsJsonObject().get("body").getAsString());
        }
        assertTrue(bodies.toString(), bodies.contains("Pump primed, pressure holds at 4 bar."));
        // The new note must also appear on the Notes tab itself, not only on the server.
        assertTrue(texts(notes.getView()).contains("Pump primed, pressure holds at 4 bar."));
    }

    @Test
    public void addingALineItemSendsItOnTheInvoice() throws Exception {
        // Built through an ActivityController rather than `open`, so the test can pause and resume
        // the activity later.
        ActivityController<JobDetailsActivity> controller = Robolectric.buildActivity(JobDetailsActivity.class,
                JobDetailsActivity.newIntent(App.get(), 1002L, false)).setup();
        idle();
        JobDetailsActivity activity = controller.get();
        JobInvoiceFragment invoice = tab(activity, "Invoice", JobInvoiceFragment.class);
        invoice.getView().findViewById(R.id.invoice_add_button).performClick();
        // The add button opens a list dialog. Row 0 is clicked to open a LineItemEditor as a child
        // of the invoice fragment.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        View editor = child(invoice, LineItemEditor.class).getView();
        // An item with neither code nor description is refused and the editor stays open.
        editor.findViewById(R.id.line_item_editor_accept_button).performClick();
        // Accepting an empty item must show the "code or description" toast and queue no
        // LineItemUpdate.
        idle();
        assertEquals(App.get().getString(R.string.line_item_validate_must_enter_code_or_description),
                ShadowToast.getTextOfLatestToast());
        assertTrue(Daos.get(LineItemUpdate.class).queryForAll().isEmpty());
        ((EditText) editor.findViewById(R.id.line_item_code)).setText("SEAL");
        ((EditText) editor.findViewById(R.id.line_item_description)).setText("Seal kit");
        ((EditText) editor.findViewById(R.id.line_item_actual_quantity)).setText("2");
        ((EditText) editor.findViewById(R.id.line_item_price)).setText("12.50");
        // paused by a window in front of it and resumed, the editor keeps what was typed
        controller.pause().resume();
        // After the pause and resume, the typed values must still be in the same editor views when
        // accept is pressed.
        idle();
        editor.findViewById(R.id.line_item_editor_accept_button).performClick();
        idle();
        // Accepting queues a LineItemUpdate, and this delivers it to the server.
        runStartedSends();

        // Picks the server line item whose code is "SEAL". If several have that code, the last one
        // wins.
        JsonObject item = null;
        for (JsonElement line : serverJob(1002, "alice-token").getAsJsonObject("invoice").getAsJsonArray("line_items")) {
            item = "SEAL".equals(line.getAsJsonObject().get("code").getAsString()) ? line.getAsJsonObject() : item;
        }
        assertNotNull(item);
        assertEquals("Seal kit", item.get("description").getAsString());
        // A delta of 0 demands exact values: 2 for quantity and 12.5 for unit cost, parsed from
        // the typed "2" and "12.50".
        assertEquals(2.0, item.get("actual_quantity").getAsDouble(), 0);
        assertEquals(12.5, item.get("unit_cost").getAsDouble(), 0);
        // The invoice tab lists the item as its code and description joined by a space.
        assertTrue(texts(invoice.getView()).contains("SEAL Seal kit"));
    }

    @Test
    public void eachRowOfTheMandatoryPricebooksOpensThePricebookItNames() throws Exception {
        // A second pricebook, 302, is stored so the invoice can name two pricebooks, 301 and 302.
        Pricebook parts = new Pricebook();
        parts.id = 302L;
        parts.name = "Parts";
        Daos.get(Pricebook.class).createOrUpdate(parts);
        Job job = Daos.get(Job.class).queryForId(1002L);
        // The invoice is changed in the database before the screen opens, so the screen reads the
        // mandatory pricebook setting as stored.
        job.invoice.must_use_pricebook = true;
        job.invoice.pricebook_ids = new ArrayList<>(Arrays.asList(301L, 302L));
        Daos.get(Invoice.class).update(job.invoice);

        JobDetailsActivity activity = open(1002L);
        JobInvoiceFragment invoice = tab(activity, "Invoice", JobInvoiceFragment.class);
        invoice.getView().findViewById(R.id.invoice_add_button).performClick();
        idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // no free-form row: each row names a pricebook and opens it
        for (int row = 0; row < rows.getCount(); row++) {
            // Only the row labelled "Choose from Parts" is clicked. If no row has that label,
            // nothing is clicked and the `child` lookup below fails.
            if ("Choose from Parts".equals(rows.getItemAtPosition(row))) {
                rows.performItemClick(null, row, row);
            }
        }
        idle();
        // The chooser opens for pricebook 302, read from its "pricebook" argument.
        assertEquals(302L, child(invoice, PricebookChooser.class).getArguments().getLong("pricebook"));
    }

    @Test
    public void editingAHazardSendsItsFields() throws Exception {
        JobDetailsActivity activity = open(1002L);
        HazardsFragment hazards = tab(activity, "Health & Safety", HazardsFragment.class);
        ListView list = hazards.getView().findViewById(R.id.hs_items_list);
        // Every row whose item is a Hazard is clicked. With more than one hazard row, each of them
        // is clicked in turn.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Hazard) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        idle();
        EditHazardFragment editor = child(hazards, EditHazardFragment.class);
        EditText controls = null;
        // Finds the editor field whose current text is "Wear boots". If none matches, `controls`
        // stays null and `setText` throws.
        for (EditText field : views(editor.getView(), EditText.class)) {
            controls = "Wear boots".equals(field.getText().toString()) ? field : controls;
        }
        controls.setText("Wear boots and stay off the slope");
        editor.getView().findViewById(R.id.hazard_editor_save_button).performClick();
        idle();
        runStartedSends();

        // Hazard 1261's field 1262 carries the new text, while the hazard's description is
        // unchanged.
        JsonObject hazard = byId(serverJob(1002, "alice-token").getAsJsonArray("hazards"), 1261);
        assertEquals("Wear boots and stay off the slope",
                byId(hazard.getAsJsonArray("fields"), 1262).get("value").getAsString());
        assertEquals("Wet ground near the pump shed", hazard.get("description").getAsString());
    }

    @Test
    public void addingAHazardFromATemplateSendsItAndKeepsItsServerId() throws Exception {
        // Hazard templates are fetched first so the template chooser has rows to show.
        new HazardTemplateFetcher(App.get(), new SyncEvents()).fetch(0, 100);
        JobDetailsActivity activity = open(1002L);
        HazardsFragment hazards = tab(activity, "Health & Safety", HazardsFragment.class);
        hazards.getView().findViewById(R.id.hs_add_button).performClick();
        idle();
        ListView templates = child(hazards, SelectHazardTemplateDialogFragment.class).getDialog()
                .findViewById(R.id.select_template_list);
        // Picks the first template and passes its adapter id, as a real tap would.
        templates.performItemClick(null, 0, templates.getAdapter().getItemId(0));
        idle();
        // Choosing a template must dismiss the chooser, so no SelectHazardTemplateDialogFragment
        // is left among the child fragments.
        assertTrue(hazards.getChildFragmentManager().getFragments().stream()
                .noneMatch(SelectHazardTemplateDialogFragment.class::isInstance));
        // The editor opened from the template is saved without any changes.
        child(hazards, EditHazardFragment.class).getView().findViewById(R.id.hazard_editor_save_button).performClick();
        idle();
        runStartedSends();

        // Finds the sent hazard by its description. If several match, the last one wins.
        JsonObject sent = null;
        for (JsonElement hazard : serverJob(1002, "alice-token").getAsJsonArray("hazards")) {
            sent = "Live electrical equipment".equals(hazard.getAsJsonObject().get("description").getAsString())
                    ? hazard.getAsJsonObject() : sent;
        }
        // The hazard is stored under its string uuid. After the send, its `_id` must equal the id
        // the server gave it, and no HazardUpdate may remain queued.
        Hazard stored = Daos.getStringId(Hazard.class).queryForId(sent.get("uuid").getAsString());
        assertEquals(sent.get("id").getAsLong(), (long) stored._id);
        assertEquals(0, Daos.get(HazardUpdate.class).countOf());
    }

    @Test
    public void creatingAJobFromATemplatePostsItWithItsNewCustomer() throws Exception {
        // Stores the templates the job creator needs, including job 900, which later tests read as
        // "Service call".
        Fixtures.storeTemplates();
        CreateJobActivity activity = Robolectric.buildActivity(CreateJobActivity.class,
                CreateJobActivity.getLaunchIntent(App.get(), 0, 900L, null)).setup().get();
        idle();
        // The creator's container must show the template's first step before anything is entered.
        assertTrue(texts(activity.findViewById(R.id.create_job_container)).contains("Arrive on site"));
        activity.findViewById(R.id.new_job_add_customer_button).performClick();
        idle();
        View customer = fragment(activity, CreateCustomerFragment.class).getView();
        ((EditText) customer.findViewById(R.id.create_customer_customer_name)).setText("Quay Street Bakery");
        // Creating the customer here adds it to the new job. No server call is checked at this
        // point.
        customer.findViewById(R.id.create_customer_create_button).performClick();
        idle();
        // Taps the done menu item, then the negative button of the dialog that follows. After that
        // the activity must be finishing.
        shadowOf(activity).clickMenuItem(R.id.menu_job_editor_done);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The new job is delivered by the send-only sync the app queued, run from its alarm
        // intent, rather than by `runStartedSends`.
        runSendOnlySync();

        // The NewJob queue must be empty once the sync has run.
        assertTrue(Daos.get(NewJob.class).queryForAll().isEmpty());
        JsonObject created = null;
        for (JsonElement job : serverJobs("alice-token")) {
            // `customer_name` may be missing or JSON null on other jobs, so both cases are ruled
            // out before calling `getAsString`.
            JsonElement name = job.getAsJsonObject().get("customer_name");
            created = name != null && "Quay Street Bakery".equals(name.isJsonNull() ? null : name.getAsString())
                    ? job.getAsJsonObject() : created;
        }
        assertNotNull(created);
        assertEquals("Service call", created.get("template_name").getAsString());
        // The created job belongs to user 1, and its template name comes from the template.
        assertEquals(1, created.get("user_id").getAsLong());
        List<String> steps = new ArrayList<>();
        for (JsonElement step : created.getAsJsonArray("steps")) {
            steps.add(step.getAsJsonObject().get("order").getAsInt() + ". " + step.getAsJsonObject().get("name").getAsString());
        }
        // Steps on the server are ordered from 0 ("0. Arrive on site"), while the Steps tab labels
        // them from 1 ("1. Collect parts").
        assertEquals(Arrays.asList("0. Arrive on site", "1. Service complete"), steps);
    }

    @Test
    public void aNewJobStaysQueuedWhileTheServerCannotBeReached() throws Exception {
        Fixtures.storeTemplates();
        CreateJobActivity activity = Robolectric.buildActivity(CreateJobActivity.class,
                CreateJobActivity.getLaunchIntent(App.get(), 0, 900L, null)).setup().get();
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_job_editor_done);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // One NewJob is queued locally before any send is tried.
        assertEquals(1, Daos.get(NewJob.class).countOf());

        // Stopping the server makes the worker's send fail.
        Fixtures.stopServer();
        // The executor backs the WorkerParameters. It is shut down in `finally` so its thread does
        // not outlive the test.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The input data names the JOBS_SEND sync type. The run attempt count and generation
            // are 0, and the progress and foreground updaters are null.
            WorkerParameters params = new WorkerParameters(UUID.randomUUID(),
                    new Data.Builder().putInt("syncType", SyncService2.SyncType.JOBS_SEND.getValue()).build(),
                    Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0,
                    executor, new WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), null, null);
            // `doWork` runs directly on the test thread and its result is ignored. The check is
            // only that the failed send leaves the queued job in place.
            new JobCreateWorker(App.get(), params).doWork();
        } finally {
            executor.shutdownNow();
        }
        assertEquals(1, Daos.get(NewJob.class).countOf());
    }

    @Test
    public void theCustomerListShowsItsCustomersBesideOneWithoutAName() throws Exception {
        // Customers are fetched, then a customer with only `_id` 199 and no name is added beside
        // them.
        new CustomerFetcher(App.get(), new SyncEvents()).fetch(0, 100);
        Customer nameless = new Customer();
        nameless._id = 199L;
        Daos.get(Customer.class).create(nameless);
        // The permissions are copied into a new set before "mobile_customer_search" is removed, so
        // the set from `App.permissions()` itself is not changed. The reduced list is then saved
        // to prefs.
        Set<String> permissions = new HashSet<>(App.permissions());
        permissions.remove("mobile_customer_search");
        App.prefs().setUserPermissions(new ArrayList<>(permissions));
        Fixtures.storeTemplates();
        CreateJobActivity activity = Robolectric.buildActivity(CreateJobActivity.class,
                CreateJobActivity.getLaunchIntent(App.get(), 0, 900L, null)).setup().get();
        idle();
        // The search button opens the customer list dialog, and its list view is read from the
        // dialog.
        activity.findViewById(R.id.new_job_customer_search_button).performClick();
        idle();
        ListView customers = fragment(activity, SelectCustomerDialogFragment.class).getDialog()
                .findViewById(R.id.customer_list_dialog_fragment_list_view);
        // The list is given an exact 480 by 1600 size and laid out. Without a layout pass a
        // ListView creates no row views, so no customer texts would be found.
        customers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        customers.layout(0, 0, 480, 1600);
        // "Harbour Cafe" must still be listed even though the list also holds the nameless
        // customer.
        assertTrue(texts(customers).contains("Harbour Cafe"));
    }

    @Test
    public void stepsAreRefusedOnAnUnacceptedJobAndOnTheLastStepBeforeRequiredFields() throws Exception {
        // Job 1001 is offered but not accepted, so tapping its first step leaves step 1101
        // uncompleted.
        JobDetailsActivity offered = open(1001L);
        ListView steps = tab(offered, "Steps", JobStepsFragment.class).getView().findViewById(R.id.step_list_view);
        steps.getChildAt(0).performClick();
        assertNull(Daos.get(Step.class).queryForId(1101L).completed_at);

        JobDetailsActivity started = open(1002L);
        steps = tab(started, "Steps", JobStepsFragment.class).getView().findViewById(R.id.step_list_view);
        // On job 1002, the second step (1202) completes. The tap on the third step (1203) is
        // refused, so 1203 stays open and only one StepCompletion is queued.
        steps.getChildAt(1).performClick();
        idle();
        steps.getChildAt(2).performClick();
        idle();
        assertNotNull(Daos.get(Step.class).queryForId(1202L).completed_at);
        assertNull(Daos.get(Step.class).queryForId(1203L).completed_at);
        assertEquals(1, Daos.get(StepCompletion.class).queryForAll().size());
        // After the refusal, the screen must have switched to the Fields tab.
        assertEquals("Fields", ((TabLayout) started.findViewById(R.id.job_details_tab_layout))
                .getTabAt(((ViewPager) started.findViewById(R.id.job_details_container)).getCurrentItem()).getText().toString());
    }

    @Test
    public void jobStateRulesForEditingReschedulingAndUncompleting() throws Exception {
        Job offered = Daos.get(Job.class).queryForId(1001L);
        Job started = Daos.get(Job.class).queryForId(1002L);
        Job quote = Daos.get(Job.class).queryForId(1003L);
        // `noConfirmations` is a copy of the full permission set without "confirm_job". It loses
        // "edit_job" later as well.
        Set<String> all = App.permissions();
        Set<String> noConfirmations = new HashSet<>(all);
        noConfirmations.remove("confirm_job");

        // With "confirm_job" held, the offered job cannot be edited. Without it, the offered job
        // can be edited. The started job can be edited unless it is canceled.
        assertFalse(JobStateChecker.jobIsEditable(offered, all));
        assertTrue(JobStateChecker.jobIsEditable(offered, noConfirmations));
        assertTrue(JobStateChecker.jobIsEditable(started, all));
        started.is_canceled = true;
        assertFalse(JobStateChecker.jobIsEditable(started, all));
        started.is_canceled = false;
        // Marking every step of 1003 completed, in memory only, makes it a completed quote, and a
        // completed quote cannot be edited.
        for (Step step : quote.steps) {
            step.completed_at = new Date();
        }
        assertTrue(JobStateChecker.isCompletedQuote(quote));
        assertFalse(JobStateChecker.jobIsEditable(quote, all));

        // With all permissions, neither the offered job nor the started job can be rescheduled.
        // Without "confirm_job", the offered job can be.
        assertFalse(JobStateChecker.workerCanRescheduleJob(all, offered));
        assertTrue(JobStateChecker.workerCanRescheduleJob(noConfirmations, offered));
        assertFalse(JobStateChecker.workerCanRescheduleJob(all, started));
        // Job 1003 is read again here, so the rule is checked on the stored job and not on the
        // in-memory copy whose steps were all completed above.
        assertTrue(JobStateChecker.workerCanRescheduleJob(all, Daos.get(Job.class).queryForId(1003L)));
        noConfirmations.remove("edit_job");
        // With "edit_job" also removed, the offered job can no longer be rescheduled.
        assertFalse(JobStateChecker.workerCanRescheduleJob(noConfirmations, offered));

        // Step 0 of the started job can be uncompleted only while the worker is on shift and the
        // job is not paused. `getUncompleteReason` returns null exactly when the step is allowed
        // to be uncompleted.
        App.prefs().setOnShift(true);
        assertTrue(JobStateChecker.stepCanBeUncompleted(started, 0));
        assertNull(JobStateChecker.getUncompleteReason(started, 0, App.get()));
        started.is_paused = true;
        assertFalse(JobStateChecker.stepCanBeUncompleted(started, 0));
        started.is_paused = false;
        App.prefs().setOnShift(false);
        assertFalse(JobStateChecker.stepCanBeUncompleted(started, 0));
        assertNotNull(JobStateChecker.getUncompleteReason(started, 0, App.get()));
    }

    @Test
    public void newJobsAreBuiltFromTheirTemplate() throws Exception {
        Fixtures.storeTemplates();
        Job template = Daos.get(Job.class).queryForId(900L);
        // `fromTemplate` copies the template's id, name, planned duration, steps and custom fields
        // into the new job.
        NewJob job = NewJob.fromTemplate(template);
        assertEquals(Long.valueOf(900), job.template_id);
        assertEquals("Service call", job.template_name);
        assertEquals(Integer.valueOf(5400), job.planned_duration);
        List<String> steps = new ArrayList<>();
        // The template's step names become the new steps' `step_type`, in the template's order.
        for (NewStep step : job.steps_attributes) {
            steps.add(step.step_type);
        }
        assertEquals(Arrays.asList("Arrive on site", "Service complete"), steps);
        List<String> fields = new ArrayList<>();
        for (NewCustomField field : job.custom_fields_attributes) {
            fields.add(field.label);
        }
        assertEquals(Arrays.asList("Machine serial number", "Service type", "Photo of machine"), fields);

        // The POST body is parsed as JSON, and its "job" object is checked.
        JsonObject body = JsonParser.parseString(new String(job.getPostBody().getBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("job");
        assertEquals(900, body.get("template_id").getAsLong());
        // An empty hazard list is left out of the body altogether: `hazards_attributes` is empty
        // on the object but absent from the JSON.
        assertFalse(body.has("hazards_attributes"));
        assertEquals(3, body.getAsJsonArray("custom_fields_attributes").size());
        assertTrue(job.hazards_attributes.isEmpty());

        // An incident reported on a job takes that job's customer and first location.
        NewJob incident = NewJob.incidentFromTemplate(template, Daos.get(Job.class).queryForId(1001L));
        // The incident takes customer 101 ("Harbour Cafe") and the first step location of job
        // 1001, not the template's.
        assertEquals(Long.valueOf(101), incident.customer_id);
        assertEquals("Harbour Cafe", incident.customer_name);
        assertEquals("12 Quay Street, Auckland 1010", incident.steps_attributes.iterator().next().getLocation().formatted_address);
    }

    @Test
    public void anotherJobCreatedFromANewJobKeepsItsStepsAddress() throws Exception {
        Fixtures.storeTemplates();
        // `fromNewJob` builds another job from the incident, and it must keep the incident's first
        // step address.
        NewJob incident = NewJob.incidentFromTemplate(Daos.get(Job.class).queryForId(900L), Daos.get(Job.class).queryForId(1001L));
        NewJob another = NewJob.fromNewJob(incident);
        assertEquals("12 Quay Street, Auckland 1010", another.steps_attributes.iterator().next().getLocation().formatted_address);
    }

    @Test
    public void conditionalSectionsShowOnlyForTheirTriggeringValue() throws Exception {
        // Template 7000: field 7002 sits in section 5, and the condition shows section 5 only when
        // field 7001's value is "Fail". The stored value is "Pass".
        JsonObject data = JsonParser.parseString("{\"id\": 7000, \"display_id\": \"J-7000\", \"template_name\": \"Inspection\","
                + " \"is_prototype\": true, \"steps\": [{\"id\": 7010, \"name\": \"Inspect\", \"order\": 0}],"
                + " \"custom_fields\": ["
                + "  {\"id\": 7001, \"label\": \"Outcome\", \"type\": \"pick_list\", \"order\": 0, \"value\": \"Pass\","
                + "   \"pick_list_items\": [\"Pass\", \"Fail\"]},"
                + "  {\"id\": 7002, \"label\": \"Fault found\", \"type\": \"text\", \"order\": 1, \"value\": \"\", \"section_id\": \"5\"}],"
                + " \"conditions\": [{\"id\": \"7003\", \"custom_field_id\": \"7001\", \"section_id\": \"5\", \"value\": \"Fail\"}],"
                + " \"hazards\": [], \"hazard_signatures\": [], \"notes\": []}").getAsJsonObject();
        // The job is saved through JobWriter and read back, so the fields checked below are the
        // ones as stored.
        JobWriter.updateOrSaveJob(GsonInstance.getInstance().fromJson(data, Job.class), App.get());
        Job template = Daos.get(Job.class).queryForId(7000L);
        CustomField outcome = null;
        CustomField fault = null;
        for (CustomField field : template.getCustom_fields()) {
            outcome = field.id == 7001 ? field : outcome;
            fault = field.id == 7002 ? field : fault;
        }

        // With null arguments the cache uses the stored value "Pass", so field 7002 is hidden.
        // Outcome belongs to no section, so it stays visible, and a condition refers to it, so it
        // counts as a conditional field.
        ConditionalLogicValidator.buildCache(template, null, null);
        assertFalse(ConditionalLogicValidator.isConditionallyVisible(fault));
        assertTrue(ConditionalLogicValidator.isConditionallyVisible(outcome));
        assertTrue(ConditionalLogicValidator.isConditionalField(outcome));
        // Passing outcome with ["Fail"] makes the cache treat that as its value, so section 5 and
        // field 7002 become visible.
        ConditionalLogicValidator.buildCache(template, outcome, new ArrayList<>(Collections.singletonList("Fail")));
        assertTrue(ConditionalLogicValidator.isConditionallyVisible(fault));

        // The same rule holds for a NewJob built from the template. The one-argument `buildCache`
        // runs after the value is set on the field itself, and it must pick up that value.
        NewJob job = NewJob.fromTemplate(template);
        NewCustomField newOutcome = null;
        NewCustomField newFault = null;
        for (NewCustomField field : job.custom_fields_attributes) {
            newOutcome = "Outcome".equals(field.label) ? field : newOutcome;
            newFault = "Fault found".equals(field.label) ? field : newFault;
        }
        NewJobConditionalLogicValidator.buildCache(job, null, null);
        assertFalse(NewJobConditionalLogicValidator.isConditionallyVisible(newFault));
        newOutcome.value = "Fail";
        NewJobConditionalLogicValidator.buildCache(job);
        assertTrue(NewJobConditionalLogicValidator.isConditionallyVisible(newFault));
    }

    @Test
    public void aSectionStaysHiddenWhileTheSectionOfItsControllingFieldIsHidden() throws Exception {
        // Template 7100 chains two conditions: Outcome (7101) set to "Fail" shows section 5, which
        // holds Fault type (7102), and Fault type set to "Electrical" shows section 6, which holds
        // Isolated (7104).
        JsonObject data = JsonParser.parseString("{\"id\": 7100, \"display_id\": \"J-7100\", \"template_name\": \"Fault report\","
                + " \"is_prototype\": true, \"steps\": [{\"id\": 7110, \"name\": \"Inspect\", \"order\": 0}],"
                + " \"custom_fields\": ["
                + "  {\"id\": 7101, \"label\": \"Outcome\", \"type\": \"pick_list\", \"order\": 0, \"value\": \"Pass\","
                + "   \"pick_list_items\": [\"Pass\", \"Fail\"]},"
                + "  {\"id\": 7102, \"label\": \"Fault type\", \"type\": \"pick_list\", \"order\": 1, \"value\": \"Electrical\","
                + "   \"pick_list_items\": [\"Electrical\", \"Mechanical\"], \"section_id\": \"5\"},"
                + "  {\"id\": 7104, \"label\": \"Isolated\", \"type\": \"text\", \"order\": 2, \"value\": \"\", \"section_id\": \"6\"}],"
                + " \"conditions\": [{\"id\": \"7103\", \"custom_field_id\": \"7102\", \"section_id\": \"6\", \"value\": \"Electrical\"},"
                + "  {\"id\": \"7105\", \"custom_field_id\": \"7101\", \"section_id\": \"5\", \"value\": \"Fail\"}],"
                + " \"hazards\": [], \"hazard_signatures\": [], \"notes\": []}").getAsJsonObject();
        JobWriter.updateOrSaveJob(GsonInstance.getInstance().fromJson(data, Job.class), App.get());
        Job template = Daos.get(Job.class).queryForId(7100L);
        CustomField outcome = null;
        CustomField isolated = null;
        for (CustomField field : template.getCustom_fields()) {
            outcome = field.id == 7101 ? field : outcome;
            isolated = field.id == 7104 ? field : isolated;
        }

        // Fault type's stored value is already "Electrical", yet Isolated stays hidden while
        // Outcome is "Pass", because Fault type's own section 5 is hidden.
        ConditionalLogicValidator.buildCache(template, null, null);
        assertFalse(ConditionalLogicValidator.isConditionallyVisible(isolated));
        // Once Outcome is "Fail", section 5 shows, so Fault type's "Electrical" takes effect and
        // Isolated becomes visible.
        ConditionalLogicValidator.buildCache(template, outcome, new ArrayList<>(Collections.singletonList("Fail")));
        assertTrue(ConditionalLogicValidator.isConditionallyVisible(isolated));
    }

    // The app's pieces as Android runs them

    /**
     * Runs the send-only sync the app queued (SyncService.requestSendOnlySync): the work JobScheduler would hand to
     * the service, taken from the alarm the app sets with the same intent.
     */
    private static void runSendOnlySync() throws Exception {
        // The intent is taken from the next scheduled alarm's PendingIntent. If no alarm was set,
        // `getNextScheduledAlarm` returns null and this line throws.
        AlarmManager alarms = (AlarmManager) App.get().getSystemService(Context.ALARM_SERVICE);
        Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        // `onHandleWork` is reached by reflection with `setAccessible`. `getDeclaredMethod` finds
        // it only if SyncService itself declares it, not a superclass.
        Method handle = SyncService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    // The stub server's state, read over HTTP

    private static JsonObject serverJob(long id, String token) throws IOException {
        // Returns null whenever `get` does, that is on any non-200 reply, so a missing job and a
        // server error look the same.
        JsonElement job = get("/mobile/v4/jobs/" + id + ".json", token);
        return job == null ? null : job.getAsJsonObject();
    }

    private static JsonArray serverJobs(String token) throws IOException {
        // There is no null check here, so a non-200 reply makes this line throw
        // NullPointerException.
        return get("/mobile/v4/jobs.json", token).getAsJsonArray();
    }

    private static JsonElement get(String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://" + Fixtures.server() + path + "?user_credentials=" + token).openConnection();
        // `getResponseCode` sends the request. Any status other than 200 gives null, and the body
        // is not read in that case.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        // The reader is closed by try-with-resources. The response body is parsed as a single JSON
        // element.
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    // Views
}
