/*
 * Downloads an invoice or receipt PDF for a job into the public Downloads folder, reusing one
 * notification id through each stage. Callers build the start Intent with getIntent.
 * onHandleIntent reads the extras, fetches the file with the stored access token and copies the
 * response body to disk. It then shows a notification whose tap opens the PDF in a viewer. A
 * network error, an unrecognised type or a failed save each end with a failure notification
 * instead.
 */
package com.drabelia.android.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.network.HttpUtil;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.util.Notifier;

import java.io.File;
import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FileDownloadService extends IntentService {
    public static final String TAG = "FileDownloadService";
    public static final String KEY_JOB_ID = "jobId";
    public static final long DOWNLOAD_TYPE_INVOICE = 1L;
    public static final long DOWNLOAD_TYPE_RECEIPT = 2L;
    public static final String KEY_DOWNLOAD_TYPE = "url";
    public static final String KEY_DEST_FILENAME = "filename";
    public static final String KEY_DISPLAY_NAME = "displayName";

    public static final int STARTED = 100;
    public static final int COMPLETE = 200;
    public static final int FAILED = 500;

    public FileDownloadService(String name) {
        super(name);
    }

    public FileDownloadService() {
        super(TAG);
    }

    public static Intent getIntent(Context context, Long jobId, Long type, String destFileName, String displayFileName){
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.putExtra(KEY_JOB_ID, jobId);
        intent.putExtra(KEY_DOWNLOAD_TYPE, type);
        intent.putExtra(KEY_DEST_FILENAME, destFileName);
        intent.putExtra(KEY_DISPLAY_NAME, displayFileName);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Context context = this.getApplicationContext();

        // Missing extras fall back to 0, and a type of 0 matches neither download branch, so that
        // request ends in the failure notification.
        Long jobId = intent.getLongExtra(KEY_JOB_ID, 0L);
        Long type = intent.getLongExtra(KEY_DOWNLOAD_TYPE, 0L);
        String fileName = intent.getStringExtra(KEY_DEST_FILENAME);
        String displayName = intent.getStringExtra(KEY_DISPLAY_NAME);

        // Notification id derived from job id and download type
        int hash = String.format("JOBID:%d DOWNLOADTYPE:%d", jobId, type).hashCode();
        String accessToken = App.prefs().getAccessToken();
        // Without a stored access token the method returns before any notification is shown.
        if (accessToken == null) return;

        Notifier.showNotification(context, getString(R.string.file_download_downloading, displayName), hash, true, null);

        Response response = null;
        RetrofitError exception = null;

        try {
            // The Long is unboxed and compared by value against the constants 1 and 2.
            if (type == DOWNLOAD_TYPE_INVOICE) {
                response = VworkServiceInstance.get().getPdfInvoice(jobId, accessToken);
            } else if (type == DOWNLOAD_TYPE_RECEIPT) {
                response = VworkServiceInstance.get().getPdfReceipt(jobId, accessToken);
            }
        } catch (RetrofitError e){
            exception = e;
            FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
            e.printStackTrace();
        }

        if (response != null && exception == null) {

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloadDir.mkdirs();
            File downloadedFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // The destination is the caller's file name resolved inside the public Downloads
            // folder.
            File destFile = new File(downloadedFile, fileName);
            try {
                Notifier.showNotification(context, getString(R.string.file_download_saving, displayName), hash, true, null);
                // Save the response body to the file
                HttpUtil.copyBodyToFile(response, destFile);

                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                Uri fileUri;
                // Up to KitKat a plain file URI is handed to the viewer. Later versions go through
                // the FileProvider registered under the package name plus .provider, since newer
                // Android releases block file URIs shared with other apps.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                    fileUri = Uri.fromFile(destFile);
                    newIntent.setDataAndType(fileUri, "application/pdf");
                } else {
                    fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", destFile);
                    context.grantUriPermission(context.getPackageName() + ".provider", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    newIntent.setDataAndType(fileUri, "application/pdf");
                }
                // The read grant lets the viewer app open the content URI, and NO_HISTORY keeps
                // the viewer out of the back stack once the user leaves it.
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Attached to the final notification, so tapping it opens the saved PDF.
                PendingIntent intent2 = PendingIntent.getActivity(context, 0, newIntent, 0);
                Notifier.showNotification(context, getString(R.string.file_download_complete, displayName), hash, false, intent2);

            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy shows a hard-coded English message under the same notification id.
                Notifier.showNotification(context, "Save failed.", hash, false, null);
            }

        } else {
            Notifier.showNotification(context, getString(R.string.file_download_failed, displayName), hash, false, null);
        }


    }
}
