/*
 * Passes a message to showVideoResult on whatever thread runs it. Both mode branches make the same
 * call, so mode does not change the result.
 */
package app.core;

import cn.brarolix.app.CreationStudioActivity;

public final class StatusRunnable
        implements Runnable {
    public final int mode;
    public final CreationStudioActivity activity;
    public final String message;

    public StatusRunnable(CreationStudioActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                activity.showVideoResult(message);
                return;
            }
            default: {
                activity.showVideoResult(message);
                return;
            }
        }
    }
}
