/*
 * Checks that a JPEG picked on the camera screen of a stored image field is processed, queued and,
 * after a sync, becomes that field's attachment on the server, both for a field of the job and for
 * a field of one of its hazards. importImage drives CameraActivity through its add button, the
 * dialog's positive button and a gallery pick result carrying a FileProvider URI.
 * runProcessImageService then runs the started ProcessImageService on the test thread. The single
 * queued ImageCustomFieldUpdate row gives the processed file, and each test compares its bytes
 * with what original() downloads for the field's attachment_id once the job has been fetched back.
 */
package com.drabelia.android;

import static com.drabelia.android.Fixtures.byId;
import static com.drabelia.android.Fixtures.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.drabelia.android.db.Daos;
import com.drabelia.android.model.ImageCustomFieldUpdate;
import com.drabelia.android.service.ProcessImageService;
import com.drabelia.android.ui.CameraActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/**
 * An image imported on the camera screen of an image field is processed, queued and uploaded to the field, for
 * a job's field and for a field of one of the job's hazards.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoFieldTest {

    /**
     * Appended to every server URL in this file so each request carries the same user credentials.
     */
    private static final String ALICE = "?user_credentials=alice-token";

    @Before
    public void signIn() throws Exception {
        Fixtures.signIn();
        // Granted before any screen is built, so the whole import path runs with both permissions
        // already held.
        shadowOf(App.get()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void anImportedImageIsUploadedToTheJobsField() throws Exception {
        byte[] sent = importImage(1215L);
        // The queued update only reaches the server through this sync, and the job is then read
        // back from the server rather than from the local database.
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");

        JsonObject field = byId(Fixtures.serverGet("/mobile/v4/jobs/1002.json" + ALICE)
                .getAsJsonObject().getAsJsonArray("custom_fields"), 1215);
        assertNotEquals(601L, field.get("attachment_id").getAsLong());
        // A byte-for-byte match shows that the server keeps the processed file that was queued,
        // not the picked JPEG.
        assertArrayEquals(sent, original(field.get("attachment_id").getAsLong()));
    }

    @Test
    public void anImportedImageIsUploadedToTheHazardsField() throws Exception {
        byte[] sent = importImage(1264L);
        // The field belongs to a hazard, so the one queued row must carry that hazard's uuid;
        // importImage has already checked that exactly one row exists.
        assertEquals("5a1d0c2e-7b3f-4c8e-9d21-000000001261",
                Daos.get(ImageCustomFieldUpdate.class).queryForAll().get(0).hazard_uuid);
        Fixtures.runSync("SEND_ONLY_SYNC_REQUEST");

        JsonObject hazard = byId(Fixtures.serverGet("/mobile/v4/jobs/1002.json" + ALICE)
                .getAsJsonObject().getAsJsonArray("hazards"), 1261);
        // The field is looked up inside the hazard's own custom_fields array, not the job's.
        JsonObject field = byId(hazard.getAsJsonArray("custom_fields"), 1264);
        assertArrayEquals(sent, original(field.get("attachment_id").getAsLong()));
    }

    /**
     * Opens the camera screen of this stored field, imports a picked JPEG through its add button, runs the
     * ProcessImageService it starts, and gives the bytes of the processed file queued for upload.
     */
    private static byte[] importImage(long fieldId) throws Exception {
        // The existing field id is the only extra the camera screen gets, and setup() takes the
        // activity through create, start and resume.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(App.get(), CameraActivity.class).putExtra(CameraActivity.mExistingCustomFieldId, fieldId))
                .setup().get();
        idle();
        // The add button opens a dialog, and its positive button must lead to an ACTION_PICK
        // request made for a result, as asserted below.
        camera.findViewById(R.id.add_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent pick = shadowOf(camera).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A solid-colour 64×48 JPEG at quality 90 is written to the files directory, so that the
        // app's FileProvider can hand out a content URI for it.
        File picked = new File(App.get().getFilesDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The authority must match the provider the app declares, or getUriForFile fails; the URI
        // is then delivered as the pick's successful result.
        Uri uri = FileProvider.getUriForFile(App.get(), "com.drabelia.nestegg.android.provider", picked);
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        runProcessImageService();

        // Exactly one update must be queued, for this field and job 1002, and the camera screen
        // must already be finishing after the success broadcast.
        List<ImageCustomFieldUpdate> queued = Daos.get(ImageCustomFieldUpdate.class).queryForAll();
        assertEquals(1, queued.size());
        assertEquals(fieldId, (long) queued.get(0).cf_id);
        assertEquals(1002L, (long) queued.get(0).job_id);
        assertTrue(camera.isFinishing());
        // file_name points at the processed copy, so these bytes differ from picked.jpg and are
        // the ones the server should end up with.
        return Files.readAllBytes(new File(queued.get(0).file_name).toPath());
    }

    /** Runs the ProcessImageService the app started, as Android runs an IntentService. */
    private static void runProcessImageService() {
        Intent intent = shadowOf(App.get()).getNextStartedService();
        // Other started services are skipped in the order they were started, until the
        // ProcessImageService intent is reached.
        while (!ProcessImageService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(App.get()).getNextStartedService();
        }
        // onHandleIntent is protected in IntentService, so it is called through reflection after
        // create(); processing runs synchronously on the test thread.
        ProcessImageService service = Robolectric.buildService(ProcessImageService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // The success broadcast closes the camera screen 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    private static byte[] original(long attachmentId) throws Exception {
        // Downloads the stored original of an attachment from the test server, with the same
        // credentials query.
        URL url = new URL("http://" + Fixtures.server() + "/mobile/v4/attachments/" + attachmentId + "/original" + ALICE);
        try (InputStream in = url.openStream()) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }
}
