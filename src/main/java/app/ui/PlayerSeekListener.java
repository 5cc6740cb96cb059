/*
 * Drives the video player's seek bar. While the user drags, it shows the dragged time against the
 * duration; on release it pauses, shows a loading state and seeks to the chosen position. The
 * started flag is true only for the length of a drag.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

import cn.brarolix.app.R;

public final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final VideoPreviewView player;

    public PlayerSeekListener(VideoPreviewView player) {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags on a loaded video update the label; progress set by the code does not.
        if (fromUser && this.player.loaded) {
            this.player.statusText.setText(this.player.getContext().getString(
                    R.string.native_media_time,
                    VideoPreviewView.formatTime(progress),
                    VideoPreviewView.formatTime(player.videoView.getDuration())
            ));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        this.player.started = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (this.player.loaded && this.player.player != null && this.player.videoView.isReady()) {
            // userPaused is set to whether the video was playing just before the seek.
            this.player.userPaused = this.player.videoView.isPlaying();
            this.player.scrubbing = true;
            this.player.loadingIndicator.setVisibility(View.VISIBLE);
            this.player.statusText.setText("正在定位…");
            this.player.seekBar.setEnabled(false);
            this.player.videoView.pause();
            this.player.scheduleHide();
            try {
                // SEEK_CLOSEST seeks to the exact position rather than the nearest sync frame.
                this.player.player.seekTo(seekBar.getProgress(),
                        MediaPlayer.SEEK_CLOSEST);
            } catch (IllegalStateException error) {
                this.player.videoView.release();
                SurfaceTexture texture = this.player.videoView.pendingSurfaceTexture;
                if (texture != null) {
                    texture.release();
                    this.player.videoView.pendingSurfaceTexture = null;
                }
                this.player.showError();
            }
        }
        this.player.started = false;
    }
}
