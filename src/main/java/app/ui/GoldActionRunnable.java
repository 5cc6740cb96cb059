/*
 * Runs one of two actions on the gold activity: mode 0 calls loadGold only while the activity's
 * destroyed flag is false, and any other mode finishes the activity.
 */
package app.ui;

import cn.brarolix.app.v2.V2GoldActivity;

public final class GoldActionRunnable implements Runnable {
    public final int mode;
    public final V2GoldActivity activity;

    public GoldActionRunnable(V2GoldActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (!activity.destroyed) {
                    activity.loadGold();
                }
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
