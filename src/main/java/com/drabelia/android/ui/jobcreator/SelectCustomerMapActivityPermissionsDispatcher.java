/*
 * Runs the location and storage permission checks for the customer map activity. Each *WithCheck
 * method calls the activity at once when the permissions are already held, and otherwise asks the
 * system. onRequestPermissionsResult, which the activity must forward, then completes the work or
 * reports denial. For location, the GoogleMap to set up waits in a static pending request until
 * the result arrives.
 */
package com.drabelia.android.ui.jobcreator;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.GoogleMap;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("StringBufferReplaceableByString")
final class SelectCustomerMapActivityPermissionsDispatcher {
	
	private static final int REQUEST_ENABLEMYLOCATION = 5;
	
	private static final String[] PERMISSION_ENABLEMYLOCATION = new String[] {
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION" };
	
	private static final int REQUEST_CHECKFORTILEOVERLAY = 6;
	
	private static final String[] PERMISSION_CHECKFORTILEOVERLAY = new String[] { "android.permission.READ_EXTERNAL_STORAGE" };
	
	/**
	 * Static, so only one location request can wait at a time, and a newer call replaces an older
	 * one.
	 */
	private static GrantableRequest PENDING_ENABLEMYLOCATION;
	
	private SelectCustomerMapActivityPermissionsDispatcher() {
	}
	
	static void enableMyLocationWithCheck(SelectCustomerMapActivity target,
										  GoogleMap map) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ENABLEMYLOCATION)) {
			target.enableMyLocation(map);
		} else {
			// Keep the map so it can be set up once the permission is granted
			PENDING_ENABLEMYLOCATION = new EnableMyLocationPermissionRequest(target, map);
			ActivityCompat.requestPermissions(target, PERMISSION_ENABLEMYLOCATION,
											  REQUEST_ENABLEMYLOCATION);
		}
	}
	
	static void checkForTileOverlayWithCheck(SelectCustomerMapActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKFORTILEOVERLAY)) {
			target.checkForTileOverlay();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKFORTILEOVERLAY,
											  REQUEST_CHECKFORTILEOVERLAY);
		}
	}
	
	static void onRequestPermissionsResult(SelectCustomerMapActivity target,
										   int requestCode,
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ENABLEMYLOCATION:
				// Below target SDK 23 permissions are granted at install. A result that arrives
				// with the permission still missing ends here with no callback, and the pending
				// request is not cleared.
				if ((PermissionUtils.getTargetSdkVersion(target) < 23 &&
						!PermissionUtils.hasSelfPermissions(target, PERMISSION_ENABLEMYLOCATION))) {
					return;
				}
				
				// True only when every entry is granted, so fine denied but coarse granted still
				// goes to onLocationPermissionDenied.
				if (PermissionUtils.verifyPermissions(grantResults)) {
					if (PENDING_ENABLEMYLOCATION != null) {
						PENDING_ENABLEMYLOCATION.grant();
					}
				} else {
					target.onLocationPermissionDenied();
				}
				PENDING_ENABLEMYLOCATION = null;
				break;
			case REQUEST_CHECKFORTILEOVERLAY:
				if ((PermissionUtils.getTargetSdkVersion(target) < 23 &&
						!PermissionUtils.hasSelfPermissions(target,
															PERMISSION_CHECKFORTILEOVERLAY))) {
					target.onStoragePermissionDenied();
					return;
				}
				
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.checkForTileOverlay();
				} else {
					// No rationale after a denial means the user asked not to be asked again, so
					// the never-ask callback is used.
					if (!PermissionUtils.shouldShowRequestPermissionRationale(target,
																			 PERMISSION_CHECKFORTILEOVERLAY)) {
						target.onStoragePermissionNeverAsk();
					} else {
						target.onStoragePermissionDenied();
					}
					
				}
				break;
			default:
				break;
		}
	}
	
	private static final class EnableMyLocationPermissionRequest implements GrantableRequest {
		
		/**
		 * Weak, so the static pending request does not keep a destroyed activity alive; grant and
		 * proceed then do nothing.
		 */
		private final WeakReference<SelectCustomerMapActivity> weakTarget;
		private final GoogleMap map;
		
		private EnableMyLocationPermissionRequest(SelectCustomerMapActivity target,
												  GoogleMap map) {
			this.weakTarget = new WeakReference<SelectCustomerMapActivity>(target);
			this.map = map;
		}
		
		@Override
		public void proceed() {
			SelectCustomerMapActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			// Reuses request code 5, so the answer lands in the location branch of
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(target, PERMISSION_ENABLEMYLOCATION,
											  REQUEST_ENABLEMYLOCATION);
		}
		
		@Override
		public void grant() {
			SelectCustomerMapActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			target.enableMyLocation(this.map);
		}
		
		@Override
		public void cancel() {
		
		}
	}
}
