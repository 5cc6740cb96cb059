/*
 * Keeps a VisibilityPreDrawListener registered on the view tree observer only while the watched
 * view is attached.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreDrawAttachListener implements View.OnAttachStateChangeListener {
    public final V2PreviewActivity activity;
    public final VisibilityPreDrawListener listener;
    public ViewTreeObserver observer;

    public PreDrawAttachListener(V2PreviewActivity activity, FrameLayout previewFrame, String mediaKind, String mediaUri) {
        this.activity = activity;
        this.listener = new VisibilityPreDrawListener(this, previewFrame, mediaKind, mediaUri);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(listener);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // The observer saved at attach may no longer be alive, so isAlive guards the removal;
        // clearing the field lets the next attach fetch a fresh one.
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(listener);
        }
        observer = null;
    }
}
