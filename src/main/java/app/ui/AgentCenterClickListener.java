/*
 * Turns a click on the agent center screen into one action, chosen by the integer code given to
 * the constructor; each click reads the code again and calls into the same activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2GoldActivity;

public final class AgentCenterClickListener implements View.OnClickListener {
    public final int action;
    public final V2AgentCenterActivity activity;

    public AgentCenterClickListener(V2AgentCenterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Codes 1 and 2 both reload. Code 3 opens the gold screen with an explicit intent. Code 4
        // calls loadMembers(false). Any other code, including negative ones, falls to
        // loadMembers(true).
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.reload();
                return;
            case 2:
                activity.reload();
                return;
            case 3:
                activity.startActivity(new Intent(activity, V2GoldActivity.class));
                return;
            case 4:
                activity.loadMembers(false);
                return;
            default:
                activity.loadMembers(true);
                return;
        }
    }
}
