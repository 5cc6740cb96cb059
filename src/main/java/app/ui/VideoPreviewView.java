/*
 * Builds a video preview card from stacked layers: a TextureView player, a placeholder, a poster,
 * a loading spinner, error text with a retry button, a centre play button, and a bottom bar
 * holding status text, a fullscreen button and a seek bar. Clicks and media callbacks go to helper
 * listener objects that receive this view, most of them with a kind code, and these share its
 * public flags such as loaded, scrubbing and userPaused. Unless inert is set, attaching starts the
 * progress task, detaching releases the player, and hiding the window pauses a loaded video. With
 * a blank URL no player is set up.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarolix.app.R;
import cn.brarolix.app.v2.V2PreviewActivity;

import app.core.MediaPreparedListener;

import java.util.Locale;

public final class VideoPreviewView extends FrameLayout {
  /**
   * 20 seconds, the delay before hideControlsTask runs after scheduleHide.
   */
  private static final long HIDE_DELAY_MILLIS = 20_000L;

  public final String videoUrl;
  public final int posterRes;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final VideoTextureView videoView;
  public final ImageView poster;
  public final View placeholder;
  public final ProgressBar loadingIndicator;
  public final TextView errorText;
  public final Button retryButton;
  public final ImageView playButton;
  public final TextView statusText;
  public final ImageView fullscreenButton;
  public final SeekBar seekBar;
  public final SurfaceReleaseTask hideControlsTask = new SurfaceReleaseTask(this, 0);
  public final FrameTickTask progressTask = new FrameTickTask(this, 1);
  /**
   * Set by releaseResources and cleared on attach unless inert is set.
   */
  public boolean released;
  /**
   * When true, the attach, detach and visibility hooks skip all their work.
   */
  public boolean inert;
  public boolean pendingStart;
  /**
   * Cleared on release, on error and when the window is hidden. While scrubbing, togglePlayback
   * flips this flag instead of touching the player.
   */
  public boolean userPaused;
  public boolean scrubbing;
  /**
   * Gates togglePlayback and the visibility pause. releaseResources and showError reset it to
   * false.
   */
  public boolean loaded;
  public FullscreenDialog callback;
  public MediaPlayer player;
  public int lastPosition;
  public boolean started;

  @SuppressWarnings("this-escape")
  public VideoPreviewView(V2PreviewActivity host, String videoUrl, int posterRes) {
    super(host);
    // Null becomes an empty string, so the isBlank checks below and in other methods never see
    // null.
    this.videoUrl = videoUrl == null ? "" : videoUrl;
    // A video without a poster gets the default artwork. With no video, 0 keeps the poster hidden.
    this.posterRes = posterRes == 0 && !this.videoUrl.isBlank() ? R.drawable.hero_video_orbit : posterRes;
    setBackground(UiStyles.createSolidDrawable(Color.rgb(20, 23, 31), dp(12f)));
    setClipToOutline(true);
    videoView = new VideoTextureView(host);
    // The view listens to its own surface, so playback can start as soon as the texture becomes
    // available.
    videoView.setSurfaceTextureListener(videoView);
    addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    placeholder = new View(host);
    placeholder.setBackgroundColor(Color.rgb(20, 23, 31));
    // Shown only when there is a video, covering the texture. showError makes it visible again.
    placeholder.setVisibility(this.videoUrl.isBlank() ? GONE : VISIBLE);
    addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
    poster = new ImageView(host);
    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
    if (this.posterRes != 0) poster.setImageResource(this.posterRes);
    poster.setVisibility(this.posterRes == 0 ? GONE : VISIBLE);
    addView(poster, new FrameLayout.LayoutParams(-1, -1));
    loadingIndicator = new ProgressBar(host); loadingIndicator.setVisibility(this.videoUrl.isBlank() ? GONE : VISIBLE); addView(loadingIndicator, new FrameLayout.LayoutParams(dp(32f), dp(32f), Gravity.CENTER));
    errorText = UiStyles.createTextView(host, "视频暂时无法播放，请检查网络后重试", 12f, Color.WHITE, false);
    errorText.setGravity(Gravity.CENTER); errorText.setPadding(dp(16f), dp(8f), dp(16f), dp(8f)); errorText.setVisibility(GONE);
    // The margins put the error text above the centre and the retry button below it.
    FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER); errorParams.bottomMargin = dp(64f); addView(errorText, errorParams);
    retryButton = UiStyles.createSecondaryButton(host, "重新加载视频"); retryButton.setVisibility(GONE); FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(dp(168f), dp(48f), Gravity.CENTER); retryParams.topMargin = dp(36f); addView(retryButton, retryParams);
    retryButton.setOnClickListener(new VideoClickListener(this, 0));
    playButton = new ImageView(getContext()); playButton.setImageResource(R.drawable.ic_phosphor_play_fill); playButton.setColorFilter(Color.WHITE); playButton.setContentDescription("播放视频"); playButton.setFocusable(true);
    playButton.setPadding(dp(15f), dp(15f), dp(15f), dp(15f)); playButton.setBackground(UiStyles.createSolidDrawable(Color.argb(180, 20, 23, 31), dp(28f))); playButton.setVisibility(this.videoUrl.isBlank() ? VISIBLE : GONE);
    addView(playButton, new FrameLayout.LayoutParams(dp(56f), dp(56f), Gravity.CENTER));

    LinearLayout controls = UiStyles.createVerticalLayout(host); controls.setPadding(dp(8f), 0, dp(8f), 0); controls.setBackgroundColor(Color.argb(135, 15, 18, 25));
    LinearLayout controlRow = UiStyles.createHorizontalLayout(host); controlRow.setGravity(Gravity.CENTER_VERTICAL);
    statusText = UiStyles.createTextView(host, this.videoUrl.isBlank() ? "预览图 · 无视频" : "正在载入…", 11f, Color.WHITE, false); statusText.setGravity(Gravity.CENTER_VERTICAL); controlRow.addView(statusText, new LinearLayout.LayoutParams(0, dp(36f), 1f));
    fullscreenButton = new ImageView(getContext()); fullscreenButton.setImageResource(R.drawable.ic_phosphor_corners_out); fullscreenButton.setColorFilter(Color.WHITE); fullscreenButton.setContentDescription("全屏播放"); fullscreenButton.setFocusable(true);
    fullscreenButton.setPadding(dp(10f), dp(10f), dp(10f), dp(10f)); controlRow.addView(fullscreenButton, new LinearLayout.LayoutParams(dp(44f), dp(44f))); controls.addView(controlRow);
    seekBar = new SeekBar(host); seekBar.setPadding(dp(4f), 0, dp(4f), 0); seekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
    seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(100, 255, 255, 255))); seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
    seekBar.setContentDescription("视频播放进度"); seekBar.setEnabled(false); controls.addView(seekBar, new LinearLayout.LayoutParams(-1, dp(24f))); addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    playButton.setOnClickListener(new VideoClickListener(this, 1)); videoView.setOnClickListener(new VideoClickListener(this, 2));
    fullscreenButton.setOnClickListener(new VideoClickListener(this, 3));
    seekBar.setOnSeekBarChangeListener(new PlayerSeekListener(this));
    // These player callbacks come through VideoTextureView, which ignores callbacks from a player
    // it has already replaced.
    videoView.setOnPreparedListener(new MediaPreparedListener(this, 1));
    videoView.setOnFirstFrameListener(new SurfaceReleaseTask(this, 1));
    videoView.setOnCompletionListener(new MediaCompletionListener(this, 0));
    videoView.setOnErrorListener(new MediaErrorListener(this, 0));
    // If the surface is not ready yet, setVideoURI only stores the URI, and playback starts later
    // in onSurfaceTextureAvailable.
    if (!this.videoUrl.isBlank()) videoView.setVideoURI(Uri.parse(this.videoUrl));
  }

  /**
   * Posts the progress task again on every attach. The delayed task is scheduled only for a video
   * that is not yet loaded and is not showing an error.
   */
  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow(); if (inert) return; released = false;
    handler.post(progressTask);
    if (videoUrl.isBlank() || loaded || errorText.getVisibility() == VISIBLE) return; scheduleHide();
  }
  /**
   * Releases the player before calling super, so it is gone once detaching finishes.
   */
  @Override public void onDetachedFromWindow() { if (!inert) releaseResources(); super.onDetachedFromWindow(); }
  /**
   * Pauses a loaded video when the window stops being visible and clears userPaused. Nothing here
   * resumes playback.
   */
  @Override public void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (inert || videoView == null || !loaded || visibility == VISIBLE) return; userPaused = false; videoView.pause(); updatePlayIcon(); }

  /**
   * With a blank URL it shows a toast. Before loading and preparation it does nothing. While
   * scrubbing it only flips userPaused and leaves the player untouched.
   */
  public void togglePlayback() { if (videoUrl.isBlank()) { Toast.makeText(getContext(), "仅为测试预览图，没有可播放视频", Toast.LENGTH_SHORT).show(); return; } if (!loaded || !videoView.isReady()) return; if (scrubbing) { userPaused = !userPaused; return; }
    // Pausing cancels the delayed task. Resuming schedules it again if no first frame has arrived
    // yet, and starts the player only once it is prepared.
    if (videoView.isPlaying()) { videoView.pause(); handler.removeCallbacks(hideControlsTask); } else { if (!videoView.firstFrameDelivered) scheduleHide(); if (videoView.prepared) { MediaPlayer activePlayer = videoView.mediaPlayer; if (activePlayer != null) activePlayer.start(); } }
    updatePlayIcon();
  }
  /**
   * Marks the view released, cancels both tasks, frees the player and surface, and drops the kept
   * texture so that the next attach does not reattach it.
   */
  public void releaseResources() {
    released = true; handler.removeCallbacks(progressTask); handler.removeCallbacks(hideControlsTask); videoView.release();
    if (videoView.pendingSurfaceTexture != null) { videoView.pendingSurfaceTexture.release(); videoView.pendingSurfaceTexture = null; }
    player = null; scrubbing = userPaused = loaded = false;
  }
  /**
   * Negative input is clamped to 0 and minutes are not capped: 125_999 ms gives "2:05" and
   * 3_600_000 ms gives "60:00".
   */
  public static String formatTime(int milliseconds) { int seconds = Math.max(0, milliseconds) / 1_000; return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60); }
  public int dp(float value) { return UiStyles.dpToPx(getContext(), value); }
  /**
   * The icon and its description follow the player's actual state, so call this after any start or
   * pause.
   */
  public void updatePlayIcon() { playButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_phosphor_pause_fill : R.drawable.ic_phosphor_play_fill); playButton.setContentDescription(videoView.isPlaying() ? "暂停视频" : "播放视频"); }
  // Restarts the timeout that runs the delayed controls task.
  public void scheduleHide() { handler.removeCallbacks(hideControlsTask); handler.postDelayed(hideControlsTask, HIDE_DELAY_MILLIS); }
  /**
   * Puts the view into its failed state: cancels the delayed task, clears the playback flags,
   * shows the poster, placeholder, error text and retry button, hides the play button and disables
   * seeking.
   */
  public void showError() { handler.removeCallbacks(hideControlsTask); if (posterRes != 0) poster.setVisibility(VISIBLE); loaded = false; player = null; scrubbing = userPaused = false; loadingIndicator.setVisibility(GONE); errorText.setVisibility(VISIBLE); retryButton.setVisibility(VISIBLE); placeholder.setVisibility(VISIBLE); playButton.setVisibility(GONE); seekBar.setEnabled(false); statusText.setText("播放失败"); }
}
