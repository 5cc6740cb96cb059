package app.ui;

import android.view.MotionEvent;
import android.view.View;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class ScrollParentTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        String[] planLabels = V2PreviewActivity.planLabels;
        // The parent stops intercepting while this view can still scroll either way, so the inner
        // view keeps the gesture. Returning false leaves normal touch handling to the view.
        view.getParent().requestDisallowInterceptTouchEvent(view.canScrollVertically(-1) || view.canScrollVertically(1));
        return false;
    }
}
