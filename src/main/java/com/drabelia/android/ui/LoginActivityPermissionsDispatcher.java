/*
 * Puts LoginActivity's scanner launch behind a camera permission check. launchScannerWithCheck
 * does one of three things: launches at once, shows the activity's rationale with a pending
 * request, or asks the system under request code 4. onRequestPermissionsResult handles results
 * only for that code, either launching the scanner or reporting denial through the activity.
 */
package com.drabelia.android.ui;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginActivityPermissionsDispatcher {

    private static final int REQUEST_LAUNCHSCANNER = 4;

    private static final String[] PERMISSION_LAUNCHSCANNER = new String[] { "android.permission.CAMERA" };


    private LoginActivityPermissionsDispatcher() {
    }

    static void launchScannerWithCheck(LoginActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHSCANNER)) {
            target.launchScanner();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LAUNCHSCANNER)) {
            target.showRationaleForCamera(new LaunchScannerPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHSCANNER, REQUEST_LAUNCHSCANNER);
        }
    }

    static void onRequestPermissionsResult(LoginActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LAUNCHSCANNER:
                // When the app targets an SDK below 23, the grant array is not used: the actual
                // permission state alone decides whether denial is shown.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHSCANNER)) {
                    target.showDeniedForCamera();
                    return;
                }
                // Launches only if the grant results verify as all granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.launchScanner();
                } else {
                    target.showDeniedForCamera();
                }
                break;
            default:
                // ignore
                break;
        }
    }

    private static final class LaunchScannerPermissionRequest implements PermissionRequest {

        /**
         * Held weakly so a pending rationale request does not keep a finished activity alive.
         * proceed and cancel do nothing once the activity is gone.
         */
        private final WeakReference<LoginActivity> weakTarget;

        private LaunchScannerPermissionRequest(LoginActivity target) {
            this.weakTarget = new WeakReference<LoginActivity>(target);
        }

        @Override
        public void proceed() {
            LoginActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHSCANNER, REQUEST_LAUNCHSCANNER);
        }

        @Override
        public void cancel() {
            LoginActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForCamera();
        }
    }
}
