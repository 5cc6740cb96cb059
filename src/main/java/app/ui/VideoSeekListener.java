/*
 * Finishes a scrub once the player reports that the seek is done. It hides the loading and
 * placeholder views, stores the new position, and resumes playback when userPaused is set.
 */
package app.ui;

import android.media.MediaPlayer;
import android.view.View;

public final class VideoSeekListener implements MediaPlayer.OnSeekCompleteListener {
  public final VideoPreviewView view;

  public VideoSeekListener(VideoPreviewView view) { this.view = view; }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    // Callbacks from a replaced player, or when no scrub is in progress, are ignored.
    if (view.player != mp || !view.scrubbing) return;
    view.handler.removeCallbacks(view.hideControlsTask);
    view.scrubbing = false;
    view.loadingIndicator.setVisibility(View.GONE);
    view.placeholder.setVisibility(View.GONE);
    view.seekBar.setEnabled(mp.getDuration() > 0);
    view.lastPosition = mp.getCurrentPosition();
    if (view.userPaused && view.isAttachedToWindow() && view.videoView.prepared) {
      MediaPlayer videoPlayer = view.videoView.mediaPlayer;
      if (videoPlayer != null)
        videoPlayer.start();
    }
    view.userPaused = false;
    view.updatePlayIcon();
  }
}
