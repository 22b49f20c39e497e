/*
 * Strategy for obtaining a legacy Camera instance from the device.
 */
package com.drabelia.android.scanner.camera.open;

import android.hardware.Camera;

public interface OpenCameraInterface {

	Camera open();
}
