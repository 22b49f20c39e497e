/*
 * Routes the map fragment's request to enable location through a runtime permission check.
 * enableMyLocationWithCheck enables the location layer at once if both location permissions are
 * held, and otherwise requests them with code 7. onRequestPermissionsResult later answers that
 * code by calling enableMyLocation or locationPermissionDenied.
 */
package com.drabelia.android.ui;

import permissions.dispatcher.PermissionUtils;

final class JobMapFragmentPermissionsDispatcher {
  private static final int REQUEST_ENABLEMYLOCATION = 7;

  private static final String[] PERMISSION_ENABLEMYLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private JobMapFragmentPermissionsDispatcher() {
  }

  static void enableMyLocationWithCheck(JobMapFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ENABLEMYLOCATION)) {
      target.enableMyLocation();
    } else {
      target.requestPermissions(PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
    }
  }

  static void onRequestPermissionsResult(JobMapFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ENABLEMYLOCATION:
        // For a target SDK below 23 the current permission state, not the grant array, decides a
        // denial.
        if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ENABLEMYLOCATION)) {
          target.locationPermissionDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.enableMyLocation();
        } else {
          target.locationPermissionDenied();
        }
        break;
      // Any other request code is ignored.
      default:
        break;
    }
  }
}
