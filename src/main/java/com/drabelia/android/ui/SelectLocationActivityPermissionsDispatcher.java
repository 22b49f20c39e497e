/*
 * Runs SelectLocationActivity's setupMyLocation only when both coarse and fine location
 * permissions are held. setupMyLocationWithCheck either calls it at once or asks the system for
 * the permissions. The activity must then forward the system's answer to
 * onRequestPermissionsResult. That method matches the request code, then either calls
 * setupMyLocation or shows the denied message.
 */
package com.drabelia.android.ui;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SelectLocationActivityPermissionsDispatcher {
    /**
     * Request code that ties the system's permission callback back to this request;
     * onRequestPermissionsResult ignores any other code.
     */
    private static final int REQUEST_SETUPMYLOCATION = 2;

    private static final String[] PERMISSION_SETUPMYLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private SelectLocationActivityPermissionsDispatcher() {
    }

    static void setupMyLocationWithCheck(SelectLocationActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETUPMYLOCATION)) {
            target.setupMyLocation();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SETUPMYLOCATION, REQUEST_SETUPMYLOCATION);
        }
    }

    static void onRequestPermissionsResult(SelectLocationActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SETUPMYLOCATION:
                // Apps targeting below API 23 get their permissions at install, so grantResults is
                // not used for them; the current permission state is checked directly instead.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SETUPMYLOCATION)) {
                    target.showPermissionDeniedMessage();
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.setupMyLocation();
                    return;
                } else {
                    target.showPermissionDeniedMessage();
                    return;
                }
            default:
                return;
        }
    }
}
