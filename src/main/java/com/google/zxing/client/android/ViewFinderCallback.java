/*
 * Receives result points during decoding and is told when a CameraManager starts or stops.
 */
package com.google.zxing.client.android;

import com.google.zxing.ResultPointCallback;
import com.google.zxing.client.android.camera.CameraManager;

public interface ViewFinderCallback extends ResultPointCallback {
    public void onCameraManagerStopped(CameraManager manager);
    public void onCameraManagerStarted(CameraManager manager);
}
