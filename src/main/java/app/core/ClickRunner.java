/*
 * Click listener that runs a stored Runnable when tapped.
 */
package app.core;

import android.view.View;

public final class ClickRunner implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public ClickRunner(Runnable func, int type) {
        this.mode = type;
        this.action = func;
    }

    @Override
    public final void onClick(View v) {
        // Each of the three branches makes the same action.run() call, so any mode value gives the
        // same result.
        switch (this.mode) {
            case 0: {
                action.run();
                return;
            }
            case 1: {
                this.action.run();
                return;
            }
            default: {
                action.run();
                return;
            }
        }
    }
}
