/*
 * Runs the barcode action only when the camera permission is held, and otherwise defers it until
 * the permission result comes back. When the permission is already granted, the call runs the
 * action at once. Otherwise it stores a pending request in a shared static slot and asks the
 * fragment to request the permission. The fragment must forward its permission result to
 * onRequestPermissionsResult, which replays the stored action on grant or reports denial.
 */
package com.drabelia.android.ui.jobdetail;

import android.view.View;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class CustomFieldsFragmentPermissionsDispatcher {

  private static final int REQUEST_BARCODEBUTTONCLICKED = 0;

  private static final String[] PERMISSION_BARCODEBUTTONCLICKED =
          new String[] {"android.permission.CAMERA"};

  /**
   * Holds at most one deferred barcode action between a request and its result; a second request
   * made before the result arrives overwrites the first.
   */
  private static GrantableRequest PENDING_BARCODEBUTTONCLICKED;

  private CustomFieldsFragmentPermissionsDispatcher() {
  }

  static void barcodeButtonClickedWithCheck(@NonNull CustomFieldsFragment target, View view) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_BARCODEBUTTONCLICKED)) {
      target.barcodeButtonClicked(view);
    } else {
      // Stored before the request is made, so the result callback can find it and call grant with
      // the same view.
      PENDING_BARCODEBUTTONCLICKED = new BarcodeButtonClickedPermissionRequest(target, view);
      target.requestPermissions(PERMISSION_BARCODEBUTTONCLICKED, REQUEST_BARCODEBUTTONCLICKED);
    }
  }

  static void onRequestPermissionsResult(@NonNull CustomFieldsFragment target, int requestCode,
                                         @NonNull int[] grantResults) {
    if (requestCode == REQUEST_BARCODEBUTTONCLICKED) {
      // For apps targeting below API 23 the grant results are ignored; the current permission
      // state decides, and a missing camera permission counts as denial.
      if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_BARCODEBUTTONCLICKED)) {
        target.cameraPermissionDenied();
        return;
      }
      // When the grant results report the permission as granted, the stored action runs through
      // grant, provided one is still pending.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_BARCODEBUTTONCLICKED != null) {
          PENDING_BARCODEBUTTONCLICKED.grant();
        }
      } else  {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_BARCODEBUTTONCLICKED)) {
          target.cameraPermissionDenied();
        } else {
          target.cameraPermissionDenied();
        }
      }
      // Cleared after a grant or a denial, so a later result cannot replay an old view; the early
      // return above skips this line.
      PENDING_BARCODEBUTTONCLICKED = null;
    }
  }

  /**
   * The fragment is held weakly so it can be collected while a request is pending, and each
   * callback then does nothing; the view is held strongly.
   */
  private static final class BarcodeButtonClickedPermissionRequest implements GrantableRequest {

    private final WeakReference<CustomFieldsFragment> weakTarget;

    private final View view;

    private BarcodeButtonClickedPermissionRequest(@NonNull CustomFieldsFragment target, View view) {
      this.weakTarget = new WeakReference<>(target);
      this.view = view;
    }

    /**
     * Issues the same request with the same code, so its result reaches onRequestPermissionsResult
     * again.
     */
    public void proceed() {
      CustomFieldsFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_BARCODEBUTTONCLICKED, REQUEST_BARCODEBUTTONCLICKED);
    }

    public void cancel() {
      CustomFieldsFragment target = weakTarget.get();
      if (target == null) return;
      target.cameraPermissionDenied();
    }

    public void grant() {
      CustomFieldsFragment target = weakTarget.get();
      if (target == null) return;
      target.barcodeButtonClicked(view);
    }
  }
}
