/*
 * Downloads one attachment per intent, writes its body to the file path in the intent, and reports
 * the outcome by local broadcast. As an IntentService, it handles intents one at a time on a
 * worker thread. Network errors, unexpected HTTP statuses and file errors each send
 * DOWNLOAD_FAILED_BROADCAST. Success sends DOWNLOAD_SUCCEEDED_BROADCAST with the path under
 * PATH_EXTRA.
 */
package com.drabelia.android.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.ConditionalLog;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.util.PrefsHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ImageDownloadService extends IntentService {
    public static final String PATH_EXTRA = "path";
    public static final String ATTACHMENT_ID_EXTRA = "attachment_id";
    public static final String SIZE_EXTRA = "size";
    public static final String DOWNLOAD_SUCCEEDED_BROADCAST = "com.drabelia.android.service.ImageDownloadService.download_success";
    public static final String DOWNLOAD_FAILED_BROADCAST = "com.drabelia.android.service.ImageDownloadService.download_failed";
    public static final String TAG = "vwork.ImageDownloadService";

    public ImageDownloadService(String name) {
        super(name);
    }

    public ImageDownloadService() {
        super("ImageDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ConditionalLog.i(TAG, "Starting image download...");
        PrefsHelper helper = new PrefsHelper(this);
        FileOutputStream output = null;
        InputStream input = null;
        // With no attachment id extra, -1L is passed to the request as is.
        Long id = intent.getLongExtra(ATTACHMENT_ID_EXTRA, -1L);
        String size = intent.getStringExtra(SIZE_EXTRA);
        String path = intent.getStringExtra(PATH_EXTRA);
        Response r;
        try {
            // The request uses the access token stored in prefs. A RetrofitError is reported to
            // Crashlytics and ends handling with a failure broadcast.
            r = VworkServiceInstance.get().getAttachment(
                    id, size,
                    helper.getAccessToken()
            );
        } catch (RetrofitError ex) {
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(ex));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DOWNLOAD_FAILED_BROADCAST));
            ex.printStackTrace();
            return;
        }
        // Only 200 and 304 count as success. Any other status, for example 404, sends the failure
        // broadcast without touching the file.
        if (r.getStatus() != 200 && r.getStatus() != 304) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DOWNLOAD_FAILED_BROADCAST));
            return;
        }
        try {
            output = new FileOutputStream(path);
            input = r.getBody().in();
            // The success broadcast is sent only after the whole body has been copied to the file.
            IOUtils.copy(input, output);
            Intent broadcast = new Intent(DOWNLOAD_SUCCEEDED_BROADCAST);
            broadcast.putExtra(PATH_EXTRA, path);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DOWNLOAD_FAILED_BROADCAST));
        } finally {
            // Both streams are closed whether the copy succeeded or failed.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
