/*
 * Exposure strategy that leaves the camera parameters unchanged, whatever the lock flag says.
 */
package com.drabelia.android.scanner.camera.exposure;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public final class DefaultExposureInterface implements ExposureInterface {

  @Override
  public void setExposure(Camera.Parameters parameters, boolean lock) {
    // do nothing
  }
}
