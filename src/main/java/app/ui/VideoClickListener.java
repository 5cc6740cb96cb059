/*
 * Click handler for a VideoPreviewView whose action selects the behaviour. Action 0 reloads the
 * video from its URL, and actions 1 and 2 toggle playback. Any other action toggles fullscreen: it
 * dismisses an open dialog, or moves the player into a new FullscreenDialog and leaves a marker
 * view in its slot. With a blank URL, that action toggles playback instead.
 */
package app.ui;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

public final class VideoClickListener implements View.OnClickListener {
  public final int action;
  public final VideoPreviewView view;

  public VideoClickListener(VideoPreviewView owner, int type) {
    action = type;
    view = owner;
  }

  @Override
  public final void onClick(View ignored) {
    switch (action) {
      case 0:
        VideoPreviewView owner = view;
        String url = owner.videoUrl;
        int index = 0;
        int length = url.length();
        // Only looks for the first non-whitespace code point. An empty or all-whitespace URL makes
        // the reload do nothing.
        while (index < length) {
          int point = url.codePointAt(index);
          if (Character.isWhitespace(point)) index += Character.charCount(point);
          else {
            // Reload happens only on an attached, unreleased view; all playback state and controls
            // are reset before the new URI is set.
            if (!owner.released && owner.isAttachedToWindow()) {
              owner.loaded = false;
              owner.player = null;
              owner.scrubbing = false;
              owner.started = false;
              owner.userPaused = false;
              owner.lastPosition = 0;
              owner.seekBar.setEnabled(false);
              owner.seekBar.setProgress(0);
              // 8 is View.GONE and 0 is View.VISIBLE.
              owner.errorText.setVisibility(8);
              owner.retryButton.setVisibility(8);
              owner.playButton.setVisibility(8);
              owner.loadingIndicator.setVisibility(0);
              owner.placeholder.setVisibility(0);
              owner.statusText.setText("正在载入…");
              owner.scheduleHide();
              owner.videoView.setVideoURI(Uri.parse(url));
            }
            break;
          }
        }
        break;
      case 1:
        view.togglePlayback();
        break;
      case 2:
        view.togglePlayback();
        break;
      default:
        owner = view;
        FullscreenDialog dialog = owner.callback;
        // An open fullscreen dialog takes priority: the click just dismisses it.
        if (dialog != null) dialog.dismiss();
        else {
          String current = owner.videoUrl;
          length = current.length();
          int character;
          for (index = 0; index < length; index += Character.charCount(character)) {
            character = current.codePointAt(index);
            if (Character.isWhitespace(character)) continue;
            // Fullscreen is entered only once the video is loaded and ready, with no pending start
            // and no scrubbing; otherwise the click returns without effect.
            if (owner.loaded && owner.videoView.isReady() && !owner.pendingStart && !owner.scrubbing) {
              ViewParent parent = owner.getParent();
              if (!(parent instanceof ViewGroup)) return;
              ViewGroup root = (ViewGroup) parent;
              int position = root.indexOfChild(owner);
              ViewGroup.LayoutParams params = owner.getLayoutParams();
              // The marker takes the player's index and layout params in root while the player
              // sits in the dialog.
              View marker = new View(owner.getContext());
              FullscreenDialog fullscreenDialog = new FullscreenDialog(owner, owner.getContext(), root, marker, position, params);
              // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before
              // setContentView.
              fullscreenDialog.requestWindowFeature(1);
              owner.callback = fullscreenDialog;
              owner.pendingStart = true;
              owner.fullscreenButton.setContentDescription("关闭全屏");
              owner.inert = true;
              // Keeps the video texture while the player is detached and reattached; the finally
              // block restores the flags even if showing the dialog throws.
              owner.videoView.setRetainTextureOnDetach(true);
              try {
                root.removeView(owner);
                root.addView(marker, position, params);
                fullscreenDialog.setContentView(owner);
                fullscreenDialog.show();
              } finally {
                owner.videoView.setRetainTextureOnDetach(false);
                owner.inert = false;
              }
              Window window = fullscreenDialog.getWindow();
              if (window != null) {
                // -1 is MATCH_PARENT, so the dialog window fills the screen.
                window.setLayout(-1, -1);
                window.setBackgroundDrawableResource(android.R.color.black);
              }
            }
            return;
          }
          // 地址为空白时只切换播放状态
          owner.togglePlayback();
        }
    }
  }
}
