/*
 * Applies window insets as view padding for kind 0 and passes them through unchanged for every
 * other kind.
 */
package app.ui;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Insets listener of a full-screen host. Kind 0 pads the host by the system bars and the
 * keyboard, so the page stays clear of both while drawing behind the white bars.
 */
public final class ClickListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public ClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        switch (kind) {
            case 0:
                // Combining the system bars with the keyboard (ime) makes the bottom padding grow
                // when the keyboard opens.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // CONSUMED stops child views from padding for the same insets a second time.
                return WindowInsets.CONSUMED;
            default:
                return insets;
        }
    }
}
