/*
 * Reacts to camera device state for the QR scan screen. On open it stores the device, and when the
 * preview view, its surface texture and the image reader are ready, it builds a preview request
 * aimed at both surfaces and creates a capture session handled by CameraSessionCallback.
 * Disconnects and errors close the device and clear the activity's reference, and errors also post
 * ActionRunnable code 4 to the main handler.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import app.core.ActionRunnable;

import cn.brarolix.app.v2.V2QrScanActivity;

import java.util.Arrays;

public final class CameraStateCallback extends CameraDevice.StateCallback {

    public final V2QrScanActivity activity;

    public CameraStateCallback(V2QrScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDisconnected(CameraDevice device) {
        device.close();
        // The field is cleared only while it still holds this device, so a newer device opened
        // since then is not lost.
        if (this.activity.cameraDevice == device) {
            this.activity.cameraDevice = null;
        }
    }

    @Override
    public final void onError(CameraDevice device, int error) {
        device.close();
        if (this.activity.cameraDevice == device) {
            this.activity.cameraDevice = null;
        }
        this.activity.mainHandler.post(new ActionRunnable(4, this));
    }

    @Override
    public final void onOpened(CameraDevice device) {
        this.activity.cameraDevice = device;
        // If any piece is missing, the device stays stored but no session is created and nothing
        // is reported; a CameraAccessException below posts QrScanFallbackTask code 2.
        if (device != null && this.activity.previewView != null && this.activity.previewView.isAvailable() && this.activity.imageReader != null) {
            try {
                SurfaceTexture surfaceTexture = this.activity.previewView.getSurfaceTexture();
                if (surfaceTexture != null) {
                    if (this.activity.previewView.getWidth() > 0 && this.activity.previewView.getHeight() > 0) {
                        surfaceTexture.setDefaultBufferSize(this.activity.previewView.getWidth(), this.activity.previewView.getHeight());
                    }

                    Surface surface = new Surface(surfaceTexture);
                    // Template 1 is TEMPLATE_PREVIEW and AF mode 4 is continuous-picture
                    // autofocus; the session outputs below must include both targets added here.
                    this.activity.requestBuilder = this.activity.cameraDevice.createCaptureRequest(1);
                    this.activity.requestBuilder.addTarget(surface);
                    this.activity.requestBuilder.addTarget(this.activity.imageReader.getSurface());
                    this.activity.requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, 4);
                    this.activity.cameraDevice.createCaptureSession(Arrays.asList(surface, this.activity.imageReader.getSurface()), new CameraSessionCallback(this.activity), this.activity.cameraHandler);
                }
            } catch (CameraAccessException e) {
                this.activity.mainHandler.post(new QrScanFallbackTask(this.activity, 2));
            }

        }
    }
}
