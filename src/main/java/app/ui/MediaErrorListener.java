/*
 * Routes MediaPlayer errors to a view chosen by mode. Mode 0 shows a VideoPreviewView's error
 * state; otherwise a VideoTextureView is marked unprepared, its error listener is told, and its
 * player is released. Because onError always returns true, MediaPlayer treats the error as handled
 * and does not also fire its completion callback.
 */
package app.ui;

import android.media.MediaPlayer;
import android.view.View;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final int mode;
    public final View target;

    public MediaErrorListener(View target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        switch (mode) {
            case 0:
                ((VideoPreviewView) target).showError();
                break;
            default:
                VideoTextureView playback = (VideoTextureView) target;
                if (playback.mediaPlayer == mp) {
                    playback.prepared = false;
                    if (playback.errorListener != null) {
                        playback.errorListener.onError(mp, what, extra);
                    }
                    // Checked a second time because the forwarded listener may already have
                    // replaced or released the player; release runs only if this player is still
                    // current.
                    if (playback.mediaPlayer == mp) {
                        playback.release();
                    }
                }
                break;
        }
        return true;
    }
}
