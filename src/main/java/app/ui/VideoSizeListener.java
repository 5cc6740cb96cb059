/*
 * Recomputes the texture view's transform when the video size changes, ignoring events from any
 * MediaPlayer other than the view's current one.
 */
package app.ui;

import android.media.MediaPlayer;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoTextureView player;

    public VideoSizeListener(VideoTextureView player) {
        this.player = player;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        if (this.player.mediaPlayer == mediaPlayer) {
            this.player.updateTransform();
        }
    }
}
