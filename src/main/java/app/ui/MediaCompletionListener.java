/*
 * Routes a MediaPlayer completion event to one of two view types chosen by mode. Mode 0 refreshes
 * a VideoPreviewView's play icon; any other mode forwards the event to a VideoTextureView's own
 * completion listener.
 */
package app.ui;

import android.media.MediaPlayer;
import android.view.View;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final View target;

    public MediaCompletionListener(View target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        switch (mode) {
            case 0:
                ((VideoPreviewView) target).updatePlayIcon();
                break;
            default:
                VideoTextureView playback = (VideoTextureView) target;
                // The identity check ignores completions from a player the view no longer holds,
                // and a null listener simply means nobody is told.
                if (playback.mediaPlayer == mp) {
                    if (playback.completionListener != null) {
                        playback.completionListener.onCompletion(mp);
                    }
                }
                break;
        }
    }
}
