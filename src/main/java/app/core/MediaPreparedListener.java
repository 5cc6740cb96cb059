/*
 * Handles the moment a MediaPlayer finishes preparing, for three kinds of view picked by mode.
 * Mode 0 loops and starts a VideoView, mode 1 fills a VideoPreviewView's controls from the ready
 * player, and any other mode marks a VideoTextureView prepared and forwards the callback to that
 * view's own listener.
 */
package app.core;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import app.ui.VideoPreviewView;
import app.ui.VideoSeekListener;
import app.ui.VideoTextureView;

import cn.brarolix.app.R;

public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
   public final int mode;
   public final View view;

   public MediaPreparedListener(View view, int mode) {
      this.mode = mode;
      this.view = view;
   }

   @Override
   public final void onPrepared(MediaPlayer player) {
      switch(this.mode) {
      case 0: {
         player.setLooping(true);
         ((VideoView)view).start();
         break;
      }
      case 1: {
         VideoPreviewView videoPreview = (VideoPreviewView)view;
         // The player is kept so later controls act on it, and loaded marks the preview as ready.
         videoPreview.player = player;
         videoPreview.loaded = true;
         videoPreview.errorText.setVisibility(8);
         videoPreview.retryButton.setVisibility(8);
         videoPreview.playButton.setVisibility(0);
         videoPreview.updatePlayIcon();
         videoPreview.loadingIndicator.setVisibility(8);
         // Removes any pending hide of the controls.
         videoPreview.handler.removeCallbacks(videoPreview.hideControlsTask);
         SeekBar seekBar = videoPreview.seekBar;
         VideoTextureView videoView = videoPreview.videoView;
         // Math.max keeps a negative duration out of the seek bar's max, and seeking stays
         // disabled unless the duration is positive.
         seekBar.setMax(Math.max(0, videoView.getDuration()));
         seekBar.setEnabled(videoView.getDuration() > 0);
         player.setOnSeekCompleteListener(new VideoSeekListener(videoPreview));
         videoPreview.placeholder.setVisibility(8);
         videoPreview.statusText.setText(videoPreview.getContext().getString(R.string.native_media_time, VideoPreviewView.formatTime(videoView.getCurrentPosition()), VideoPreviewView.formatTime(videoView.getDuration())));
         if (player.isPlaying()) {
            // The hide timer starts only if playback is already running.
            videoPreview.scheduleHide();
         }
         break;
      }
      default: {
         VideoTextureView videoTexture = (VideoTextureView)view;
         // Ignore callbacks from a player that has since been replaced
         if (videoTexture.mediaPlayer == player) {
            videoTexture.prepared = true;
            // Set before the transform update and the forwarded callback, so both see the view as
            // prepared.
            videoTexture.updateTransform();
            MediaPlayer.OnPreparedListener listener = videoTexture.preparedListener;
            if (listener != null) {
               listener.onPrepared(player);
            }
         }
      }
      }

   }
}
