/*
 * Strategy for adjusting exposure in camera parameters, given a lock flag.
 */
package com.drabelia.android.scanner.camera.exposure;

import android.hardware.Camera;

public interface ExposureInterface {

    void setExposure(Camera.Parameters parameters, boolean lock);
}
