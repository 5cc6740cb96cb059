/*
 * Removes a global-layout listener from a view's tree observer when the view is detached from its
 * window, so the watcher stops firing for a view that is off screen.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

public final class LayoutWatcherDetachListener implements View.OnAttachStateChangeListener {

    public final View view;

    public final ViewTreeObserver.OnGlobalLayoutListener layoutWatcher;

    public LayoutWatcherDetachListener(View view, ViewTreeObserver.OnGlobalLayoutListener layoutWatcher) {
        this.view = view;
        this.layoutWatcher = layoutWatcher;
    }

    @Override
    public final void onViewAttachedToWindow(View attachedView) {
        
    }

    @Override
    public final void onViewDetachedFromWindow(View detachedView) {
        // A ViewTreeObserver that is no longer alive throws on removal, so the call is made only
        // while the observer is alive.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutWatcher);
        }
    }
}
