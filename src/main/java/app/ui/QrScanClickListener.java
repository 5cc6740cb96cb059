/*
 * Click handler for the QR scan screen: mode 1 toggles the torch on the live capture session,
 * while mode 0 and any other mode close the activity.
 */
package app.ui;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.View;
import android.widget.Toast;

import cn.brarolix.app.v2.V2QrScanActivity;

public final class QrScanClickListener implements View.OnClickListener {

    public final int mode;
    public final V2QrScanActivity activity;

    public QrScanClickListener(V2QrScanActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                activity.finish();
                return;
            case 1:
                // The torch needs a flash unit plus an open device, session and request builder;
                // if any is missing, including before the camera has opened, the unsupported toast
                // is shown.
                if (activity.hasFlash && activity.cameraDevice != null && activity.captureSession != null && activity.requestBuilder != null) {
                    // The flag is flipped first so the request is built from the new state.
                    activity.torchOn = !activity.torchOn;
                    try {
                        activity.requestBuilder.set(CaptureRequest.FLASH_MODE, activity.torchOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                        // Replacing the repeating request applies the flash mode to the running
                        // preview; a null callback means no per-frame results are delivered.
                        activity.captureSession.setRepeatingRequest(activity.requestBuilder.build(), (CameraCaptureSession.CaptureCallback) null, activity.cameraHandler);
                        return;
                    } catch (CameraAccessException ignored) {
                        // roll the torch state back when the request fails
                        activity.torchOn = !activity.torchOn;
                        return;
                    }
                } else {
                    Toast.makeText(activity, "本机不支持手电", Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                activity.finish();
        }
    }
}
