/*
 * Runs one small state change on a GoldFixtureView, chosen by mode.
 */
package app.ui;

import android.os.SystemClock;

public final class ViewStateTask implements Runnable {

    public final GoldFixtureView owner;

    public final int mode;

    public ViewStateTask(GoldFixtureView view, int mode) {
        
        this.mode = mode;
        this.owner = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.owner.showDialog("rules");
                return;
            }
            case 1: {
                this.owner.showDialog("collection");
                return;
            }
            case 2: {
                GoldFixtureView view = this.owner;
                // phase is set before refreshViews, so the refreshed views reflect the new phase.
                view.phase = "world";
                view.refreshViews();
                SystemClock.uptimeMillis();
                return;
            }
            case 3: {
                GoldFixtureView view2 = this.owner;
                view2.phase = "result";
                view2.refreshViews();
                SystemClock.uptimeMillis();
                return;
            }
            default: {
                // Modes 4 and above reset the chest controller. If no controller is attached, they
                // do nothing.
                ChestSession controller = this.owner.controller;
                if (controller != null) {
                    controller.reset();
                }
            }
        }
    }
}
