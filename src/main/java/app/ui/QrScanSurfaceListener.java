/*
 * Links the camera's lifetime to the TextureView surface it draws into. The resumed flag and the
 * open and release calls on the activity follow the surface's availability, and the camera is
 * opened here only when the permission step has already started the camera thread.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import cn.brarolix.app.v2.V2QrScanActivity;

/**
 * Ties the camera to the preview surface: the camera may open only while the surface exists, so
 * resumed is set when it becomes available and cleared when it goes away.
 */
public final class QrScanSurfaceListener implements TextureView.SurfaceTextureListener {

    public final V2QrScanActivity activity;

    public QrScanSurfaceListener(V2QrScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        activity.resumed = true;
        // Without the camera thread the permission is still pending; the grant opens the camera.
        if (activity.cameraThread != null && activity.cameraDevice == null) activity.openCamera();
    }

    /**
     * Nothing reacts to a size change; the camera stays open with the surface it already has.
     */
    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is released before the surface it draws into is gone.
        activity.resumed = false;
        activity.releaseCamera();
        // Returning true tells TextureView that no more rendering will use this SurfaceTexture, so
        // the view releases it itself.
        return true;
    }

    /**
     * Frame updates need no work here.
     */
    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
