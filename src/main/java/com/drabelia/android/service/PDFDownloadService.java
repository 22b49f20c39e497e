/*
 * Downloads a PDF attachment on the IntentService worker thread and reports the outcome through
 * local broadcasts. onHandleIntent first asks the REST service for the attachment with the stored
 * access token. It treats a RetrofitError, or any status other than 200 or 304, as failure.
 * Otherwise it fetches the URL that response came from with the shared OkHttp client and streams
 * the body into the file named by the path extra. A saved file yields PROCESS_SUCCEEDED_BROADCAST
 * carrying its absolute path, and anything else yields PROCESS_FAILED_BROADCAST.
 * moveImageToLocalStorage copies a file into internal storage under a generated PDF name.
 */
package com.drabelia.android.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.util.CustomFieldFileManager;
import com.drabelia.android.util.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * An {@link IntentService} subclass that downloads a PDF attachment to a given path
 * on a separate handler thread.
 * <p/>
 */
public class PDFDownloadService extends IntentService {
    private final static String TAG = "PDFDownloadService";
    // constants
    public static final int UPDATE_PROGRESS = 8344;
    public static final String ATTACHMENT_ID_EXTRA = "url";
    public static final String PATH_EXTRA = "";
    public static final String PROCESS_SUCCEEDED_BROADCAST = "com.drabelia.android.service.PDFDownloadService.success";
    public static final String PROCESS_FAILED_BROADCAST = "com.drabelia.android.service.PDFDownloadService.failure";
    public static final String MIME_TYPE = "application/pdf";

    // not constants
    private CustomFieldFileManager fileManager;

    public PDFDownloadService() {
        super("PDFDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Created lazily on the first intent; IntentService handles intents one at a time on a
        // single worker thread, so the field needs no locking.
        if (fileManager == null) {
            fileManager = new CustomFieldFileManager();
        }

        // A missing id falls back to -1, which is still passed to the server call.
        Long attachmentId = intent.getLongExtra(ATTACHMENT_ID_EXTRA, -1);
        String location = intent.getStringExtra(PATH_EXTRA);

        Response downloadResponse = null;
        PrefsHelper prefsHelper = new PrefsHelper(PDFDownloadService.this);
        try {
            downloadResponse = VworkServiceInstance.get().getAttachment(attachmentId, "original", prefsHelper.getAccessToken());
        } catch (RetrofitError error) {
            // Broadcasting before returning gives listeners an outcome even when no response
            // exists.
            LocalBroadcastManager.getInstance(PDFDownloadService.this).sendBroadcast(new Intent(PROCESS_FAILED_BROADCAST));
            error.printStackTrace();
            return;
        }
        // 304 counts as success alongside 200; a 404, for example, ends here with a failure
        // broadcast.
        if (downloadResponse.getStatus() != 200 && downloadResponse.getStatus() != 304) {
            LocalBroadcastManager.getInstance(PDFDownloadService.this).sendBroadcast(new Intent(PROCESS_FAILED_BROADCAST));
            return;
        }

        // The URL of this response is downloaded again with OkHttp, so the saved bytes come from
        // that address rather than from the Retrofit body.
        String urlStr = downloadResponse.getUrl();

        String savedPath = null;
        try {
            OkHttpClient client = VworkServiceInstance.getOkHttpClient();
            Request okRequest = new Request.Builder().url(urlStr).addHeader("Content-Type", MIME_TYPE).build();

            InputStream is = null;
            OutputStream saveItStream = null;
            com.squareup.okhttp.Response okResponse = client.newCall(okRequest).execute();
            // The body stream is taken before the success check so that the finally block closes
            // it even when a non-success code throws.
            try {
                is = okResponse.body().byteStream();
                if (!okResponse.isSuccessful()) {
                    throw new IOException("Unexpected response code " + okResponse.code());
                }

                // An existing file at this path is overwritten; FileOutputStream creates the file
                // but not its parent directories.
                File saveFile = new File(location);

                saveItStream = new FileOutputStream(saveFile);

                // Copies in 1024-byte chunks, writing only count bytes because the last read may
                // fill only part of the buffer.
                byte data[] = new byte[1024];
                int count;
                while ((count = is.read(data)) != -1) {
                    saveItStream.write(data, 0, count);
                }

                saveItStream.flush();
                saveItStream.close();
                is.close();

                // Set only after every byte is written and both streams are closed; any
                // IOException above leaves it null and leads to the failure broadcast.
                savedPath = saveFile.getAbsolutePath();
            } finally {
                // closeQuietly ignores null and already-closed streams, which covers the throw
                // paths where the explicit closes were skipped.
                IOUtils.closeQuietly(saveItStream);
                IOUtils.closeQuietly(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (savedPath != null) {
            sendSuccessBroadcast(savedPath);
        } else {
            sendFailureBroadcast();
        }
    }

    /**
     * Copies the file at the given path into internal storage under a unique PDF name
     * and deletes the original.
     *
     * @param path location of the current file
     * @return the new path, or null if the copy failed
     */
    private String moveImageToLocalStorage(String path) {

        // The destination sits in the file manager's internal storage location, named by
        // CustomFieldFileManager.getUniquePDFName.
        File destinationFile = new File(fileManager.getInternalPhotoStorageLocation(),
                CustomFieldFileManager.getUniquePDFName());

        String finalPath = destinationFile.getAbsolutePath();

        ConditionalLog.i(TAG,
                "****************************** COPYING NEW FILE TO %s", finalPath);
        try {
            // The source is deleted only after copyFile returns, so a failed copy leaves the
            // original in place and broadcasts failure.
            FileUtils.copyFile(new File(path), destinationFile);
            FileUtils.deleteQuietly(new File(path));
        } catch (IOException e) {
            e.printStackTrace();
            sendFailureBroadcast();
            return null;
        }
        return finalPath;
    }


    public void sendSuccessBroadcast(String filepath) {
        Intent pubOkIntent = new Intent(PROCESS_SUCCEEDED_BROADCAST);
        // Receivers read the saved absolute path under PATH_EXTRA, the same key the caller uses
        // for the requested location.
        pubOkIntent.putExtra(PATH_EXTRA, filepath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pubOkIntent);
    }

    public void sendFailureBroadcast() {
        Intent pubOkIntent = new Intent(PROCESS_FAILED_BROADCAST);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pubOkIntent);
    }
}
