/*
 * Detects conditions the app treats as blocking at startup and builds a non-cancelable dialog that
 * sends the user to the matching system settings screen. getFirstStartupError reports one problem
 * at a time, checking external storage before the clock. Its result is passed to
 * getResolutionDialog, which returns null for NONE. Because only the first problem is reported,
 * the caller must check again to learn of a second one.
 */
package com.drabelia.android.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.drabelia.android.R;

public class StartupChecks {

    public enum StartupError {
        NONE,
        ERROR_EXTERNAL_STORAGE,
        ERROR_TIME_WRONG
    }

    public static StartupError getFirstStartupError() {
        // Storage is checked first, so when both checks fail only ERROR_EXTERNAL_STORAGE is
        // reported.
        if (!isExternalStorageWritable())
            return StartupError.ERROR_EXTERNAL_STORAGE;
        if (timeIsWrong())
            return StartupError.ERROR_TIME_WRONG;
        return StartupError.NONE;
    }

    public static AlertDialog getResolutionDialog(StartupError error, Activity activity) {
        if (error == StartupError.ERROR_TIME_WRONG) {
            return getTimeErrorDialog(activity);
        }
        if (error == StartupError.ERROR_EXTERNAL_STORAGE) {
            return getExternalStorageErrorDialog(activity);
        }
        return null;
    }

    private static AlertDialog getExternalStorageErrorDialog(final Activity activity) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK button opens the storage settings screen and then dismisses the dialog.
                activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
                dialog.dismiss();
            }
        };

        return new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getString(R.string.startup_error_no_external_storage))
                .setNeutralButton(activity.getResources().getString(R.string.btn_ok), okListener)
                .setCancelable(false).create();
    }

    private static AlertDialog getTimeErrorDialog(final Activity activity) {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
                dialog.dismiss();
            }
        };

        return new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getString(R.string.startup_error_clock_wrong, activity.getResources().getString(R.string.app_name)))
                .setNeutralButton(activity.getResources().getString(R.string.btn_ok), okListener)
                .setCancelable(false).create();
    }

    // The clock is considered wrong if it is earlier than a fixed reference time.
    private static boolean timeIsWrong() {
        return System.currentTimeMillis() < 1622151422819L;
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes. A read-only mount or absent storage counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
