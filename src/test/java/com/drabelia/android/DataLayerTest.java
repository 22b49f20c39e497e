/*
 * Exercises the data layer under Robolectric against shared JSON fixtures. Fixtures.data() is the
 * raw server data, and Fixtures.jobs() and storeJobs() write jobs 1001 to 1003 through JobWriter.
 * Expected child counts are read back from that same JSON, so the tests follow the fixture rather
 * than hard-coded numbers. Tests that reach the stub server call signIn first and then run the
 * services or the worker by calling their work methods directly, so each sync finishes before the
 * assertions run. Step tests reload a job from the database between calls so each call sees what
 * the previous one stored.
 */
package com.drabelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.drabelia.android.db.DB;
import com.drabelia.android.db.Daos;
import com.drabelia.android.db.JobWriter;
import com.drabelia.android.model.CustomField;
import com.drabelia.android.model.Invoice;
import com.drabelia.android.model.Job;
import com.drabelia.android.model.JobNote;
import com.drabelia.android.model.JobNoteUpdate;
import com.drabelia.android.model.LineItem;
import com.drabelia.android.model.Step;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.model.Worker;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.service.SingleSendService;
import com.drabelia.android.service.SyncService;
import com.drabelia.android.service.SyncService2;
import com.drabelia.android.sync.JobsWorker;
import com.drabelia.android.ui.HazardsFragment;
import com.drabelia.android.ui.events.ScrollToRequiredFieldEvent;
import com.drabelia.android.util.StepCompleter;
import com.drabelia.android.util.TagUtil;
import com.drabelia.android.util.TimeFunctions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.ParseException;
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

/** The database, JobWriter, the rules jobs rest on, and the sync against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Application app;

    @Before
    public void setUp() {
        // Each test starts on empty tables, as the first test below checks for every model.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The fixture jobs are stored under their server ids, so job(id) and dataJob(id) name the same
     * job.
     */
    private static Job job(long id) throws Exception {
        return Daos.get(Job.class).queryForId(id);
    }

    /**
     * Searches the fixture's jobs array linearly. An unknown id fails the test instead of
     * returning null.
     */
    private static JsonObject dataJob(long id) {
        for (JsonElement job : Fixtures.data().getAsJsonArray("jobs")) {
            if (job.getAsJsonObject().get("id").getAsLong() == id) {
                return job.getAsJsonObject();
            }
        }
        throw new AssertionError("no job " + id);
    }

    /**
     * Counts a JSON array member, treating a JSON null as zero so it compares with an empty
     * collection on the stored job. The member must be present, because get returns null for an
     * absent one.
     */
    private static int size(JsonObject object, String member) {
        return object.get(member).isJsonNull() ? 0 : object.getAsJsonArray(member).size();
    }

    /**
     * Collects the codes into a set, so item order and duplicates don't affect the comparison.
     */
    private static Set<String> lineItemCodes(Job job) {
        Set<String> codes = new HashSet<>();
        for (LineItem item : job.invoice.line_items) {
            codes.add(item.code);
        }
        return codes;
    }

    @Test
    public void dbCreatesATableForEveryModelClass() throws Exception {
        // Reads DB's private list of model classes by reflection, so a model added there is
        // covered automatically. A missing table would make queryForAll throw, and any leftover
        // row would fail the emptiness check.
        Class<?>[] models = ReflectionHelpers.getStaticField(DB.class, "modelClasses");
        for (Class<?> model : models) {
            assertTrue(model.getSimpleName(), Daos.get(model).queryForAll().isEmpty());
        }
    }

    @Test
    public void aCustomFieldReadBackFromAParcelIsTheFieldWritten() {
        // as a hazard's custom fields travel in the hazard editor's saved state
        CustomField field = CustomField.create();
        field.section_id = "pump";
        field.multiple_values = new ArrayList<>(Arrays.asList("Valve", "Seal"));
        field.has_multiple_values = true;
        field.pick_list_id = "parts";
        field.order = 3;
        Parcel parcel = Parcel.obtain();
        field.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading. Without the rewind, reading would start after the
        // last value written.
        parcel.setDataPosition(0);
        CustomField read = CustomField.CREATOR.createFromParcel(parcel);

        assertEquals("pump", read.section_id);
        assertEquals(field.multiple_values, read.multiple_values);
        assertTrue(read.has_multiple_values);
        assertEquals("parts", read.pick_list_id);
        assertEquals(3, read.order);
    }

    @Test
    public void jobWriterStoresServerJobsWithTheirChildren() throws Exception {
        for (Job job : Fixtures.jobs()) {
            // Every fixture job is new to the empty database, so every write must report CREATED.
            assertEquals(JobWriter.CreateOrUpdateResult.CREATED, JobWriter.updateOrSaveJob(job, app));
        }

        assertEquals(3, Daos.get(Job.class).countOf());
        // For each job, every child collection must hold as many rows as the fixture JSON lists. A
        // null invoice in the JSON must give no invoice at all.
        for (long id : new long[] {1001, 1002, 1003}) {
            JsonObject json = dataJob(id);
            Job job = job(id);
            assertEquals(size(json, "steps"), job.steps.size());
            assertEquals(size(json, "custom_fields"), job.getCustom_fields().size());
            assertEquals(size(json, "hazards"), job.hazards.size());
            assertEquals(size(json, "hazard_signatures"), job.hazard_signatures.size());
            assertEquals(size(json, "notes"), job.notes.size());
            assertEquals(size(json, "equipments"), job.equipments.size());
            assertEquals(size(json, "periods"), job.periods.size());
            if (json.get("invoice").isJsonNull()) {
                assertNull(job.invoice);
            } else {
                assertEquals(json.getAsJsonObject("invoice").getAsJsonArray("line_items").size(),
                        job.invoice.line_items.size());
            }
        }

        Job service = job(1001);
        assertEquals("Descaling kit", service.equipments.iterator().next().name);
        Job pump = job(1002);
        assertEquals("INV-1002", pump.invoice.number);
        assertEquals(new HashSet<>(Arrays.asList("CALL", "LAB")), lineItemCodes(pump));
        assertEquals(2, pump.hazards.iterator().next().fields.size());
        assertEquals(1, pump.hazards.iterator().next().customFields.size());
        // steps in order, the first one completed; notes newest first
        List<String> steps = new ArrayList<>();
        for (Step step : pump.steps) {
            steps.add(step.name);
        }
        assertEquals(Arrays.asList("Collect parts", "Repair pump", "Test run"), steps);
        assertEquals(1, pump.getCompletedStepCount());
        assertEquals("Seal kit collected from depot.", pump.notes.iterator().next().body);
    }

    @Test
    public void writingAJobAgainUpdatesItAndMatchesInvoiceLineItemsByRemoteId() throws Exception {
        Fixtures.storeJobs();
        // These counts, taken after the first store, are the baseline. Writing the same job again
        // must update the rows in place, not add duplicate children.
        long steps = Daos.get(Step.class).countOf();
        long lineItems = Daos.get(LineItem.class).countOf();
        long notes = Daos.get(JobNote.class).countOf();

        Job same = GsonInstance.getInstance().fromJson(dataJob(1002), Job.class);
        assertEquals(JobWriter.CreateOrUpdateResult.UPDATED, JobWriter.updateOrSaveJob(same, app));
        assertEquals(3, Daos.get(Job.class).countOf());
        assertEquals(steps, Daos.get(Step.class).countOf());
        assertEquals(2, Daos.get(Invoice.class).countOf());
        assertEquals(lineItems, Daos.get(LineItem.class).countOf());
        assertEquals(notes, Daos.get(JobNote.class).countOf());

        // The server dropped CALL, changed LAB and added PARTS.
        JsonObject changed = dataJob(1002);
        JsonObject invoice = changed.getAsJsonObject("invoice");
        // After remove(0) drops the first item, index 0 holds the item whose quantity is set to 2.
        // PARTS is deep-copied from it after that change, so every remaining item ends with
        // quantity 2.
        invoice.getAsJsonArray("line_items").remove(0);
        invoice.getAsJsonArray("line_items").get(0).getAsJsonObject().addProperty("actual_quantity", 2);
        JsonObject parts = invoice.getAsJsonArray("line_items").get(0).getAsJsonObject().deepCopy();
        parts.addProperty("id", 1254);
        parts.addProperty("code", "PARTS");
        invoice.getAsJsonArray("line_items").add(parts);
        Job update = GsonInstance.getInstance().fromJson(changed, Job.class);
        assertEquals(JobWriter.CreateOrUpdateResult.UPDATED, JobWriter.updateOrSaveJob(update, app));

        Job pump = job(1002);
        assertEquals(new HashSet<>(Arrays.asList("LAB", "PARTS")), lineItemCodes(pump));
        assertEquals(2, pump.invoice.line_items.size());
        for (LineItem item : pump.invoice.line_items) {
            assertEquals(2.0, item.actual_quantity, 0);
        }
        // One item removed and one added leaves the row count at the baseline. That shows the
        // dropped item's row was deleted and not left behind.
        assertEquals(lineItems, Daos.get(LineItem.class).countOf());
        assertEquals(2, Daos.get(Invoice.class).countOf());
    }

    @Test
    public void aLineItemWithACodeButNoDescriptionIsUpdatedWhenItsJobIsWrittenAgain() throws Exception {
        // The same JsonObject is changed in place and deserialised for both writes. The first
        // write stores the item without a description, and the second differs only in its
        // quantity.
        JsonObject changed = dataJob(1002);
        JsonObject item = changed.getAsJsonObject("invoice").getAsJsonArray("line_items").get(0).getAsJsonObject();
        item.remove("description");
        JobWriter.updateOrSaveJob(GsonInstance.getInstance().fromJson(changed, Job.class), app);

        item.addProperty("actual_quantity", 3);
        assertEquals(JobWriter.CreateOrUpdateResult.UPDATED,
                JobWriter.updateOrSaveJob(GsonInstance.getInstance().fromJson(changed, Job.class), app));
        LineItem call = null;
        for (LineItem stored : job(1002).invoice.line_items) {
            // Keeps the last stored item whose code is CALL. If there is none, call stays null and
            // the assertion below throws.
            call = "CALL".equals(stored.code) ? stored : call;
        }
        assertEquals(3.0, call.actual_quantity, 0);
    }

    /** Collects the bus's requests to scroll to a required field, as the job's tabs do. */
    public static class RequiredFieldListener {
        int requests;

        @Subscribe
        public void onScrollToRequiredField(ScrollToRequiredFieldEvent event) {
            requests++;
        }
    }

    @Test
    public void stepCompleterCompletesTheNextStepAndRefusesWhatAJobForbids() throws Exception {
        Fixtures.storeJobs();
        // With these permissions the editable check is expected to pass for jobs the user may
        // change. The refusals below must therefore come from each job's own state.
        App.prefs().setUserPermissions(Arrays.asList("confirm_job", "edit_job"));
        // setup() takes the activity through create, start and resume, so its content view exists
        // for the snackbars to attach to.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View view = activity.findViewById(android.R.id.content);
        RequiredFieldListener listener = new RequiredFieldListener();
        App.bus().register(listener);

        // A step that asks for the hazards to be confirmed waits for the pump job's required hazard signature.
        Job pump = job(1002);
        // The flag is static, so it is cleared before the refusal that should set it and again
        // afterwards.
        HazardsFragment.didStepFail = false;
        // The hazards-confirmation flag is set only on the in-memory step. The next reload reads
        // the stored step without it, so that step can then be completed.
        pump.getFirstUncompletedStep().hazardsConfirmation = true;
        assertFalse(StepCompleter.completeNextStep(pump, activity, view));
        assertTrue(HazardsFragment.didStepFail);
        HazardsFragment.didStepFail = false;

        // Otherwise the next incomplete step is completed and its completion queued.
        pump = job(1002);
        // The pump job's first step is already completed in the fixture, so this call completes
        // step 1202 and queues exactly one completion for it.
        assertTrue(StepCompleter.completeNextStep(pump, activity, view));
        assertNotNull(Daos.get(Step.class).queryForId(1202L).completed_at);
        List<StepCompletion> queued = Daos.get(StepCompletion.class).queryForAll();
        assertEquals(1, queued.size());
        assertEquals(1202L, queued.get(0).step_id);
        assertEquals(1002L, queued.get(0).job_id);
        assertEquals(StepCompletion.ACTION_COMPLETE, queued.get(0).action);

        // The last step waits for the required signature field.
        pump = job(1002);
        // One step now remains, so the required-custom-field check applies. The refusal posts one
        // ScrollToRequiredFieldEvent and leaves step 1203 without a completed_at.
        assertFalse(StepCompleter.completeNextStep(pump, activity, view));
        assertEquals(1, listener.requests);
        assertNull(Daos.get(Step.class).queryForId(1203L).completed_at);

        // A job awaiting acceptance and a canceled job take no step.
        assertFalse(StepCompleter.completeNextStep(job(1001), activity, view));
        Job canceled = job(1003);
        canceled.is_canceled = true;
        // is_canceled is changed only in memory, which is enough because completeNextStep reads it
        // from the job it is given.
        assertFalse(StepCompleter.completeNextStep(canceled, activity, view));
        assertNull(Daos.get(Step.class).queryForId(1101L).completed_at);
        assertNull(Daos.get(Step.class).queryForId(1301L).completed_at);
        // Still only the completion queued above, so no refusal added a row.
        assertEquals(1, Daos.get(StepCompletion.class).countOf());
    }

    @Test
    public void jobProgressStateFollowsStepsAcceptanceAndOpening() throws Exception {
        Fixtures.storeJobs();
        Job service = job(1001);
        assertEquals(Job.STATE_UNSEEN, service.getProgressState());
        // Each step changes one thing on the in-memory job: first clearing its update indicators,
        // then giving it an auto-decline period.
        service.clearUpdateIndicators();
        assertEquals(Job.STATE_NOT_STARTED, service.getProgressState());
        service.auto_decline_period = 3600L;
        assertEquals(Job.STATE_NOT_ACCEPTED, service.getProgressState());

        Job pump = job(1002);
        assertEquals(Job.STATE_STARTED, pump.getProgressState());
        // completed_at is set only in memory, so getProgressState works from the steps on the
        // object, not from the database.
        for (Step step : pump.steps) {
            step.completed_at = new Date();
        }
        assertEquals(Job.STATE_COMPLETED, pump.getProgressState());
    }

    @Test
    public void timeFunctionsParseTheServerDatesAndFormatDurations() throws Exception {
        long expected = 1797450000000L; // 2026-12-16T19:40:00Z
        // The same instant is written three ways. The first is "+0000" with milliseconds. The
        // second is "Z" without milliseconds, which parses with the second pattern once the first
        // fails. The third is "+13:00", whose colon parseDate removes; 08:40 at +13 is 19:40 UTC.
        assertEquals(expected, TimeFunctions.parseDate("2026-12-16T19:40:00.000+0000").getTime());
        assertEquals(expected, TimeFunctions.parseDate("2026-12-16T19:40:00Z").getTime());
        assertEquals(expected, TimeFunctions.parseDate("2026-12-17T08:40:00.000+13:00").getTime());
        try {
            // This matches neither pattern, so parseDate rethrows the last ParseException.
            TimeFunctions.parseDate("16/12/2026");
            fail();
        } catch (ParseException expectedFailure) {
            // not the server's format
        }

        // 2700 s is 45 minutes, and 60 s takes the singular "min". 3600 s is exactly one hour,
        // giving "1:00 hr", and 5400 s is 1 h 30 min, which takes "hrs".
        assertEquals("45 mins", TimeFunctions.formatDurationWithUnit(2700));
        assertEquals("1 min", TimeFunctions.formatDurationWithUnit(60));
        assertEquals("1:00 hr", TimeFunctions.formatDurationWithUnit(3600));
        assertEquals("1:30 hrs", TimeFunctions.formatDurationWithUnit(5400));
        // The cast selects the Integer overload, which turns a missing duration into "".
        assertEquals("", TimeFunctions.formatDurationWithUnit((Integer) null));

        // These expectations depend on the current clock and on English day names from the default
        // locale.
        assertEquals("Today", TimeFunctions.formatJobListRelativeDay(new Date()));
        assertEquals("Tomorrow", TimeFunctions.formatJobListRelativeDay(new Date(System.currentTimeMillis() + 86400000L)));
        assertNull(TimeFunctions.formatJobListRelativeDay(new Date(System.currentTimeMillis() + 3 * 86400000L)));
    }

    @Test
    public void tagUtilMatchesWorkersHoldingUnexpiredTags() throws Exception {
        List<Worker> workers = new ArrayList<>();
        for (JsonElement worker : Fixtures.data().getAsJsonArray("workers")) {
            workers.add(GsonInstance.getInstance().fromJson(worker, Worker.class));
        }
        Worker nobody = new Worker();
        // Id -1 is the no-worker placeholder that findMatchingWorkers keeps whatever tags are
        // required.
        nobody.id = -1L;
        workers.add(nobody);
        List<Long> electrician = Collections.singletonList(61L);

        List<Worker> matching = TagUtil.findMatchingWorkers(workers, electrician,
                TimeFunctions.parseDate("2026-12-17T20:00:00.000+0000"));
        // At this time only the first fixture worker holds tag 61 unexpired. The placeholder is
        // kept as well, and both appear in input order.
        assertEquals(Arrays.asList(workers.get(0), nobody), matching);
        // Alice's tagging expires at the end of June 2027; Bob's forklift tagging never does.
        Date july2027 = TimeFunctions.parseDate("2027-07-01T00:00:00.000+0000");
        // By this date that tagging's expiry is not after the time, so it no longer counts and
        // only the placeholder is left.
        assertEquals(Collections.singletonList(nobody), TagUtil.findMatchingWorkers(workers, electrician, july2027));
        // A tagging without an expiry counts at any time.
        assertTrue(TagUtil.workerHasTagsAtTime(workers.get(1), Collections.singletonList(62L), july2027));
        // With no required tags, the very same list object comes back, not a copy.
        assertSame(workers, TagUtil.findMatchingWorkers(workers, Collections.<Long>emptyList(), july2027));
    }

    /**
     * Points the app at the fixture server over plain HTTP and stores the token that serverJob
     * also sends.
     */
    private static void signIn() throws Exception {
        App.prefs().setServerUrl(Fixtures.server());
        App.prefs().setUseSSL(false);
        App.prefs().setAccessToken("alice-token");
    }

    /**
     * Reads the job back from the stub server, not from the local database, to show what the sync
     * or send actually delivered.
     */
    private static Job serverJob(long id) {
        return VworkServiceInstance.getConvertedBody(VworkServiceInstance.get().getJob(id, "alice-token"), Job.class);
    }

    @Test
    public void syncServiceFetchesTheUsersJobsAndSendsQueuedNotes() throws Exception {
        signIn();
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class).create();
        // The action string comes from the service's private constant, read by reflection.
        Intent userSync = new Intent(app, SyncService.class)
                .setAction(ReflectionHelpers.<String>getStaticField(SyncService.class, "USER_SYNC_REQUEST"));

        // onHandleWork is called by reflection on the created service, so the whole sync runs on
        // the test thread before the assertions.
        ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleWork", ClassParameter.from(Intent.class, userSync));
        // A null sync error message is how the app reports a sync that didn't fail.
        assertNull(App.get().getSyncErrorMessage());
        // Besides the three stored fixture jobs, the fetch also brings jobs 900 and 950, and their
        // step counts must match the fixture data too.
        for (long id : new long[] {1001, 1002, 1003, 900, 950}) {
            assertEquals(size(dataJob(id), "steps"), job(id).steps.size());
        }
        assertTrue(job(900).is_prototype);
        assertNotNull(job(1002).invoice);

        // A note written on the phone is sent before the next fetch, which brings it back with its server id.
        String body = "Note " + UUID.randomUUID();
        JobNote note = JobNote.create(1);
        note.body = body;
        note.job = job(1001);
        Daos.getStringId(JobNote.class).create(note);
        // This JobNoteUpdate is the queued entry the sync sends. It carries the note's uuid, which
        // is also the key the stored note is read back by afterwards.
        JobNoteUpdate noteUpdate = new JobNoteUpdate();
        noteUpdate.body = body;
        noteUpdate.jobId = 1001L;
        noteUpdate.uuid = note.uuid;
        Daos.get(JobNoteUpdate.class).create(noteUpdate);

        ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleWork", ClassParameter.from(Intent.class, userSync));
        assertNull(App.get().getSyncErrorMessage());
        // The queue is empty, so the update was sent and then removed.
        assertEquals(0, Daos.get(JobNoteUpdate.class).countOf());
        assertTrue(hasNote(serverJob(1001), body));
        JobNote stored = Daos.getStringId(JobNote.class).queryForId(note.uuid);
        assertEquals(body, stored.body);
        // The local row, still under its uuid key, now carries a non-zero server id from the fetch
        // that followed.
        assertTrue(stored.id != 0);
    }

    private static boolean hasNote(Job job, String body) {
        for (JobNote note : job.notes) {
            if (body.equals(note.body)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCompletedStepIsSentByTheSingleSendService() throws Exception {
        signIn();
        Fixtures.storeJobs();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // No user permissions are set in this test, and completeNextStep takes job 1001's first
        // step.
        assertTrue(StepCompleter.completeNextStep(job(1001), activity, activity.findViewById(android.R.id.content)));
        assertEquals(1, Daos.get(StepCompletion.class).countOf());
        // Robolectric records the service that completing the step started instead of running it.
        // The test checks that it is SingleSendService, then builds and runs that service by hand.
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(SingleSendService.class.getName(), send.getComponent().getClassName());
        ServiceController<SingleSendService> controller = Robolectric.buildService(SingleSendService.class, send).create();
        // onHandleIntent is called directly, so the send finishes on the test thread.
        ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent", ClassParameter.from(Intent.class, send));

        // The queued completion is removed once it has been sent.
        assertEquals(0, Daos.get(StepCompletion.class).countOf());
        // The server's first step of job 1001 is step 1101, and it now has a completed_at.
        Step arrive = serverJob(1001).steps.iterator().next();
        assertEquals(1101L, arrive.remote_id);
        assertNotNull(arrive.completed_at);
    }

    @Test
    public void jobsWorkerFetchesTheUsersJobs() throws Exception {
        signIn();
        // The executor backs the hand-built WorkerParameters. It is shut down in finally so its
        // thread doesn't outlive the test.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The sync type goes in under the "syncType" input key as the int value of FULL.
            Data input = new Data.Builder().putInt("syncType", SyncService2.SyncType.FULL.getValue()).build();
            // The parameters are built directly, with null for the last two arguments.
            WorkerParameters params = new WorkerParameters(
                    UUID.randomUUID(), input, Collections.<String>emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, 0,
                    executor, new WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
                    null, null);
            // doWork is called directly and synchronously, without WorkManager scheduling it.
            ListenableWorker.Result result = new JobsWorker(app, params).doWork();
            assertTrue(result instanceof ListenableWorker.Result.Success);
        } finally {
            executor.shutdownNow();
        }
        // No jobs were stored first, so these rows can only have come from the server fetch.
        assertEquals(size(dataJob(1002), "steps"), job(1002).steps.size());
        assertEquals(1, job(1001).equipments.size());
    }
}
