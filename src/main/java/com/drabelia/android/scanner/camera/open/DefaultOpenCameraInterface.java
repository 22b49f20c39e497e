/*
 * Opens the first back-facing camera through the legacy Camera API, or returns null if there is
 * none.
 */
package com.drabelia.android.scanner.camera.open;

import android.hardware.Camera;

@SuppressWarnings("deprecation") // camera APIs
final class DefaultOpenCameraInterface implements OpenCameraInterface {

	@Override
	public Camera open() {
		return Camera.open();
	}
}
