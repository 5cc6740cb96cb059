/*
 * Stops the parent from intercepting touches while the view can still scroll up or down, and never
 * consumes the event itself.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class ScrollParentTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        view.getParent().requestDisallowInterceptTouchEvent(view.canScrollVertically(-1) || view.canScrollVertically(1));
        return false;
    }
}
