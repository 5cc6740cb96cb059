/*
 * Handles capture-session setup for the QR scan screen: a configured session is stored on the
 * activity and starts repeating the request built in CameraStateCallback.onOpened, while a failed
 * configuration posts ActionRunnable code 5 to the main handler.
 */
package app.ui;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import app.core.ActionRunnable;

import cn.brarolix.app.v2.V2QrScanActivity;

public final class CameraSessionCallback extends CameraCaptureSession.StateCallback {

    public final V2QrScanActivity activity;

    public CameraSessionCallback(V2QrScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        this.activity.mainHandler.post(new ActionRunnable(5, this));
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        this.activity.captureSession = session;

        try {
            // With no capture callback, frames simply flow to the request's targets, the preview
            // surface and the image reader.
            session.setRepeatingRequest(this.activity.requestBuilder.build(), (CameraCaptureSession.CaptureCallback)null, this.activity.cameraHandler);
        } catch (CameraAccessException e) {
        }

    }
}
