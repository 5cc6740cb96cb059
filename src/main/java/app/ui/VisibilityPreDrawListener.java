/*
 * Waits until the media frame has some area visible on screen, then shows its label. On each
 * pre-draw it checks the frame's global visible rect. Once the frame is visible, it removes the
 * pre-draw and attach listeners held by attachListener and calls showLabel with the media kind and
 * URI.
 */
package app.ui;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class VisibilityPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final PreDrawAttachListener attachListener;
    public final FrameLayout frame;
    public final String mediaKind;
    public final String mediaUri;

    public VisibilityPreDrawListener(PreDrawAttachListener listener, FrameLayout fullMediaFrame, String mediaKind, String mediaUri) {
        attachListener = listener;
        frame = fullMediaFrame;
        this.mediaKind = mediaKind;
        this.mediaUri = mediaUri;
    }

    @Override
    public final boolean onPreDraw() {
        PreDrawAttachListener listener = attachListener;
        FrameLayout container = frame;
        Rect visibleBounds = new Rect();

        if (container.getGlobalVisibleRect(visibleBounds)) {
            // The observer may no longer be alive here, and ViewTreeObserver throws when a dead
            // observer is used, so liveness is checked first.
            if (listener.observer != null && listener.observer.isAlive()) {
                listener.observer.removeOnPreDrawListener(listener.listener);
            }

            listener.observer = null;
            container.removeOnAttachStateChangeListener(listener);
            String[] labels = V2PreviewActivity.planLabels;
            listener.activity.showLabel(container, mediaKind, mediaUri);
        }
        // Always returns true, so the current frame is drawn whether or not the label was shown.
        return true;
    }
}
