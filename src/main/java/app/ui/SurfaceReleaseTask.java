/*
 * Kind 0 tears down the video after an error: it releases the controller, frees any pending
 * SurfaceTexture and shows the error state. Other kinds hide the poster and, unless the user is
 * scrubbing, cancel the pending hide-controls callback.
 */
package app.ui;

import android.graphics.SurfaceTexture;

public final class SurfaceReleaseTask implements Runnable {
    public final int kind;
    public final VideoPreviewView owner;

    public SurfaceReleaseTask(VideoPreviewView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                VideoTextureView controller = owner.videoView;
                controller.release();
                SurfaceTexture surfaceTexture = controller.pendingSurfaceTexture;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    // Cleared after release, so the same texture is not released again later.
                    controller.pendingSurfaceTexture = null;
                }
                owner.showError();
                break;
            }
            default: {
                // 8 is View.GONE.
                owner.poster.setVisibility(8);
                if (!owner.scrubbing) {
                    owner.handler.removeCallbacks(owner.hideControlsTask);
                }
                break;
            }
        }
    }
}
