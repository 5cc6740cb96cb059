/*
 * Passes a click on one view through to the held frame layout by calling its performClick. Both
 * kinds do the same, so the kind value does not change the behaviour.
 */
package app.ui;

import android.view.View;

// 把点击转发给持有的布局。
public final class FrameClickForwarder implements View.OnClickListener {
    public final int kind;
    public final android.widget.FrameLayout view;

    public FrameClickForwarder(android.widget.FrameLayout view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
            case 0:
                view.performClick();
                break;
            default:
                view.performClick();
                break;
        }
    }
}
