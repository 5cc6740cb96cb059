/*
 * Turns touches on a view into either a long press, fired by a delayed task after 600 ms, or a
 * click on release. The one-element arrays are holders shared with the creator of this listener
 * and with the delayed TaskRunnable. This lets the pressed flag, the down position and the pending
 * task be read and cleared across callbacks on the activity's main handler.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import app.core.TaskRunnable;
import cn.brarolix.app.v2.V2PreviewActivity;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class LongPressTouchListener implements View.OnTouchListener {
  public final V2PreviewActivity activity;
  public final AvatarUploadTask longPressAction;
  public final PreviewUiTask clickAction;
  public final boolean[] pressed;
  public final float[] downPosition;
  public final Runnable[] pendingRunnable;

  public LongPressTouchListener(V2PreviewActivity activity, boolean[] pressed, float[] downPosition, AvatarUploadTask longPressAction, Runnable[] pendingRunnable, PreviewUiTask clickAction) {
    this.activity = activity;
    this.pressed = pressed;
    this.downPosition = downPosition;
    this.longPressAction = longPressAction;
    this.pendingRunnable = pendingRunnable;
    this.clickAction = clickAction;
  }

  @Override
  @SuppressWarnings("Convert2Lambda")
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getActionMasked()) {
      // Returning true on down is what makes Android deliver the rest of the gesture to this
      // listener.
      case MotionEvent.ACTION_DOWN:
        pressed[0] = false;
        downPosition[0] = event.getX();
        downPosition[1] = event.getY();
        // The posted task is stored so a move, cancel or release can remove it. It also receives
        // pressed, which ACTION_UP reads to decide whether to click.
        activity.mainHandler.postDelayed(pendingRunnable[0] = new TaskRunnable(pressed, view, longPressAction, 13), 600L);
        return true;
      case MotionEvent.ACTION_MOVE: {
        // Moving beyond the touch slop cancels the pending long press
        float dx = event.getX() - downPosition[0];
        float dy = event.getY() - downPosition[1];
        float slop = UiStyles.dpToPx(activity, 12.0F);
        // Comparing squared distances avoids a square root. Example: with a 30 px slop, dx 20 and
        // dy 25 give 1025 > 900 and cancel the task. A later release still clicks while pressed is
        // false.
        if (dx * dx + dy * dy > slop * slop && pendingRunnable[0] != null) {
          activity.mainHandler.removeCallbacks(pendingRunnable[0]);
          pendingRunnable[0] = null;
        }
        return true;
      }
      case MotionEvent.ACTION_CANCEL:
        if (pendingRunnable[0] != null) {
          activity.mainHandler.removeCallbacks(pendingRunnable[0]);
          pendingRunnable[0] = null;
        }
        return true;
      case MotionEvent.ACTION_UP:
        if (pendingRunnable[0] != null) {
          activity.mainHandler.removeCallbacks(pendingRunnable[0]);
          pendingRunnable[0] = null;
        }
        if (!pressed[0]) clickAction.run();
        return true;
      default:
        return false;
    }
  }
}
