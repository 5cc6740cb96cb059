/*
 * Plays one video URI into its own SurfaceTexture, using a MediaPlayer that this view creates,
 * replaces and releases. A player starts only when both a URI and a surface exist, either from
 * setVideoURI or from onSurfaceTextureAvailable, and each start first releases the previous
 * player. Player callbacks are wrapped so that they ignore any player that is no longer current,
 * and prepared and firstFrameDelivered track the current player. When retainTextureOnDetach is
 * set, the SurfaceTexture survives a detach and is attached again on the next attach.
 */
package app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

public final class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
  public MediaPlayer mediaPlayer;
  public Uri videoUri;
  public MediaPlayer.OnPreparedListener preparedListener;
  public MediaPlayer.OnErrorListener errorListener;
  public MediaPlayer.OnCompletionListener completionListener;
  public Runnable firstFrameListener;
  public boolean prepared;
  public boolean firstFrameDelivered;
  public boolean retainTextureOnDetach;
  public SurfaceTexture pendingSurfaceTexture;
  public Surface surface;

  public VideoTextureView(Context context) { super(context); }
  /**
   * Releases the old player at once. If no surface exists yet, playback waits for
   * onSurfaceTextureAvailable.
   */
  public void setVideoURI(Uri uri) { videoUri = uri; release(); if (isAvailable()) startPlayback(getSurfaceTexture()); }
  public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { preparedListener = listener; }
  public void setOnErrorListener(MediaPlayer.OnErrorListener listener) { errorListener = listener; }
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) { completionListener = listener; }
  public void setOnFirstFrameListener(Runnable listener) { firstFrameListener = listener; }
  public void setRetainTextureOnDetach(boolean retain) { retainTextureOnDetach = retain; }
  /**
   * Until the current player is prepared, these accessors report false or 0, and pause does
   * nothing.
   */
  public boolean isReady() { return prepared && mediaPlayer != null; }
  public boolean isPlaying() { return prepared && mediaPlayer != null && mediaPlayer.isPlaying(); }
  public int getCurrentPosition() { return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0; }
  public int getDuration() { return prepared && mediaPlayer != null ? mediaPlayer.getDuration() : 0; }
  public void pause() { if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause(); }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Re-attach the texture kept alive while the view was detached.
    if (pendingSurfaceTexture == null) return;
    setSurfaceTexture(pendingSurfaceTexture);
    pendingSurfaceTexture = null;
  }

  @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) { startPlayback(surfaceTexture); }
  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) { updateTransform(); }
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    // Returning false keeps the SurfaceTexture alive and leaves the player untouched. Returning
    // true lets TextureView release the texture after the player has been released.
    if (retainTextureOnDetach) { pendingSurfaceTexture = surfaceTexture; return false; }
    release(); return true;
  }
  @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    // Fires the first-frame listener once per prepared player. release resets the flag.
    if (!prepared || firstFrameDelivered) return; firstFrameDelivered = true; if (firstFrameListener != null) firstFrameListener.run();
  }
  public void startPlayback(SurfaceTexture surfaceTexture) {
    if (videoUri == null || surfaceTexture == null) return;
    release();
    MediaPlayer player = new MediaPlayer();
    mediaPlayer = player;
    surface = new Surface(surfaceTexture);
    try {
      player.setSurface(surface);
      // The identity check drops callbacks from a player that release or a newer startPlayback has
      // replaced.
      player.setOnPreparedListener(source -> { if (mediaPlayer != source) return; prepared = true; updateTransform(); if (preparedListener != null) preparedListener.onPrepared(source); });
      player.setOnVideoSizeChangedListener((mp, width, height) -> updateTransform());
      player.setOnCompletionListener(source -> { if (mediaPlayer != source) return; if (completionListener != null) completionListener.onCompletion(source); });
      // Returning false, which is what happens when no listener is set, makes MediaPlayer call the
      // completion listener after the error.
      player.setOnErrorListener((source, what, extra) -> { if (mediaPlayer != source) return false; prepared = false; return errorListener != null && errorListener.onError(source, what, extra); });
      player.setDataSource(getContext(), videoUri);
      player.prepareAsync();
    } catch (Exception error) {
      // Setup failures are reported as MEDIA_ERROR_UNKNOWN. Identity is checked again because the
      // error listener may already have replaced the player.
      if (mediaPlayer == player) { prepared = false; if (errorListener != null) errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); if (mediaPlayer == player) release(); }
    }
  }
  // Letterboxes the video inside the view while keeping its aspect ratio.
  public void updateTransform() {
    if (!prepared || mediaPlayer == null || getWidth() == 0 || getHeight() == 0) return;
    int videoWidth = mediaPlayer.getVideoWidth(), videoHeight = mediaPlayer.getVideoHeight(); if (videoWidth <= 0 || videoHeight <= 0) return;
    // Example: a 1080x1080 view showing a 1920x1080 video gives scale 0.5625. The x scale then
    // stays 1.0 and the y scale shrinks to 0.5625 around the centre, leaving bars above and below.
    float scale = Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight);
    Matrix matrix = new Matrix();
    matrix.setScale(scale * videoWidth / getWidth(), scale * videoHeight / getHeight(), getWidth() / 2f, getHeight() / 2f); setTransform(matrix);
  }
  public void release() {
    // Resetting both flags lets the next player fire its prepared and first-frame callbacks again.
    prepared = false; firstFrameDelivered = false;
    if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
    if (surface != null) { surface.release(); surface = null; }
  }
}
