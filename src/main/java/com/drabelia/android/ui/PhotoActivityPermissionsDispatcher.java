/*
 * Checks the camera and external-storage-write permissions before PhotoActivity.takePhoto runs.
 * takePhotoWithCheck calls takePhoto at once if both are held, and otherwise requests them under
 * its own request code. The activity forwards the answer to onRequestPermissionsResult, which
 * calls takePhoto on a grant or cameraStoragePermissionsDenied otherwise.
 */
package com.drabelia.android.ui;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PhotoActivityPermissionsDispatcher {
  private static final int REQUEST_TAKEPHOTO = 8;

  private static final String[] PERMISSION_TAKEPHOTO = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

  private PhotoActivityPermissionsDispatcher() {
  }

  static void takePhotoWithCheck(@NonNull PhotoActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPHOTO)) {
      target.takePhoto();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
    }
  }

  static void onRequestPermissionsResult(@NonNull PhotoActivity target, int requestCode,
                                         @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_TAKEPHOTO:
        // For a target SDK below 23 the grant array is not relied on, and the current permission
        // state is checked directly.
        if ((PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPHOTO))) {
          target.cameraStoragePermissionsDenied();
          break;
        }
        // Every requested permission must be granted for takePhoto to run.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.takePhoto();
        } else {
          target.cameraStoragePermissionsDenied();
        }
        break;
      default:
        break;
    }
  }
}
