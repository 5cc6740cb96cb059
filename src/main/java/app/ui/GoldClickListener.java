/*
 * Routes clicks by action code. Codes 0 (reload gold) and 1 (finish) cast the target to
 * V2GoldActivity, and any other code casts it to GoldFixtureView. So the target's type must match
 * the code, or onClick throws ClassCastException.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import cn.brarolix.app.v2.V2GoldActivity;

public final class GoldClickListener implements View.OnClickListener {
    public final KeyEvent.Callback target;
    public final int action;

    public GoldClickListener(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                ((V2GoldActivity) target).loadGold();
                break;
            case 1:
                ((V2GoldActivity) target).finish();
                break;
            default:
                ((GoldFixtureView) target).onActionClicked();
                break;
        }
    }
}
