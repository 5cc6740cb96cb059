package app.core;

import android.view.View;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Every mode just runs action. mode only selects a branch with the same effect.
 */
public final class ClickRunner implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    public ClickRunner(Runnable func, int type) {
        this.mode = type;
        this.action = func;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0: {
                Runnable action = this.action;
                String baseUrl = BusinessToolsActivity.apiBaseUrl;
                action.run();
                return;
            }
            case 1: {
                this.action.run();
                return;
            }
            default: {
                Runnable action = this.action;
                String[] labels = V2PreviewActivity.planLabels;
                action.run();
                return;
            }
        }
    }
}
