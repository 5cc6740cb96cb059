/*
 * One Runnable type that serves three self-rescheduling loops, chosen by kind. Kind 0 redraws a
 * chest fixture view about every 32 ms and moves its session from opening or revealing to the next
 * state once the deadline passes. Kind 1 polls a video preview every 300 ms to sync the seek bar,
 * time text and play icon. Any other kind refreshes the activity's data every 60 seconds while the
 * activity has focus and a non-blank access token, and clears autoSave once that stops.
 */
package app.ui;

import android.os.SystemClock;
import android.view.KeyEvent;

import cn.brarolix.app.R;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class FrameTickTask implements Runnable {
  public final int kind;

  public final KeyEvent.Callback target;

  public FrameTickTask(KeyEvent.Callback target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          GoldFixtureView view = (GoldFixtureView) target;
          // Without a controller, or once detached, the task returns without posting itself again,
          // which ends the loop.
          if (view.controller != null && view.isAttachedToWindow()) {
            // Opening ends 1000 ms after openingStartMillis and revealing 6000 ms after
            // revealStartMillis; any other phase gets -1, which lets the check below run at once.
            long deadline;
            if ("opening".equals(view.phase)) {
              deadline = view.openingStartMillis + 1000L;
            } else if (!"revealing".equals(view.phase)) {
              deadline = -1L;
            } else {
              deadline = view.revealStartMillis + 6000L;
            }
            // Moves the session on to its next phase once the current one has run out.
            advance:
            {
              if (deadline < 0L || SystemClock.uptimeMillis() >= deadline) {
                ChestSession controller = view.controller;
                GoldClient session;
                // The controller lock is held only to read current, and the session is locked
                // afterward, so the two locks are never held at the same time.
                synchronized (controller) {
                  if (!controller.isReady()) {
                    break advance;
                  }
                  session = controller.current;
                }
                synchronized (session) {
                  if (session.closed || session.phaseDeadline < 0L) {
                    break advance;
                  }
                  // phaseDeadline is the uptimeMillis at which the current phase ends. A
                  // negative value means nothing is pending.
                  if (SystemClock.uptimeMillis() < session.phaseDeadline) {
                    break advance;
                  }
                  String nextState;
                  // Only opening and revealing advance; any other state leaves the session
                  // untouched.
                  if ("opening".equals(session.state)) {
                    nextState = "world";
                  } else if ("revealing".equals(session.state)) {
                    nextState = "result";
                  } else {
                    break advance;
                  }
                  session.state = nextState;
                  // Resetting the deadline to -1 makes later ticks skip this branch until a new
                  // deadline is set.
                  session.phaseDeadline = -1L;
                }
                // Published after the session lock is released, once the state change is
                // committed.
                session.publishSnapshot();
              }
            }
            view.boxView.invalidate();
            // Rescheduling follows the view's phase, not the session state just changed; at 32 ms
            // this is roughly 31 ticks per second.
            if ("opening".equals(view.phase) || "revealing".equals(view.phase)) {
              view.mainHandler.postDelayed(this, 32L);
            }
          }
          return;
        }
      case 1:
        {
          VideoPreviewView view = (VideoPreviewView) target;
          if (view.isAttachedToWindow()) {
            // Position is synced only when loaded, when the user is not scrubbing and when started
            // is false.
            if (view.loaded && !view.scrubbing && !view.started) {
              VideoTextureView videoView = view.videoView;
              if (videoView.isReady()) {
                int position = view.lastPosition = videoView.getCurrentPosition();
                view.seekBar.setProgress(position);
                view.statusText.setText(
                    view.getContext()
                        .getString(
                            R.string.native_media_time,
                            VideoPreviewView.formatTime(view.lastPosition),
                            VideoPreviewView.formatTime(videoView.getDuration())));
                view.updatePlayIcon();
              }
            }
            // Polling continues every 300 ms while the view is attached, even when the sync above
            // was skipped.
            view.handler.postDelayed(this, 300L);
          }
          return;
        }
      default:
        {
          V2PreviewActivity activity = (V2PreviewActivity) target;
          if (!activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus()) {
            // A missing token reads as empty, which leaves the loop below nothing to scan.
            String token = activity.prefs.getString("accessToken", "");
            int length = token.length();
            int codePoint;
            // Keeps refreshing only while a non-blank token is stored.
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
              codePoint = token.codePointAt(i);
              if (!Character.isWhitespace(codePoint)) {
                activity.prefetchAllData();
                activity.mainHandler.postDelayed(this, 60000L);
                return;
              }
            }
          }
          // Reached when the activity is finishing, destroyed or unfocused, or when the token is
          // blank; nothing is posted, so refreshing stops.
          activity.autoSave = false;
          return;
        }
    }
  }
}
