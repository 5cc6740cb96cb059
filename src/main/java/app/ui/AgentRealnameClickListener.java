package app.ui;

import android.content.Intent;
import android.view.View;

import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2RealnameActivity;

/**
 * Opens the real-name screen only if the session still matches the sessionId and token captured
 * when the listener was made. Stale clicks do nothing. Both kinds behave the same.
 */
public final class AgentRealnameClickListener implements View.OnClickListener {
    public final int kind;
    public final V2AgentCenterActivity activity;
    public final long sessionId;
    public final String token;

    public AgentRealnameClickListener(V2AgentCenterActivity activity, long sessionId, String token, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.sessionId = sessionId;
        this.token = token;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                if (activity.isSessionCurrent(sessionId, token)) {
                    activity.startActivity(new Intent(activity, V2RealnameActivity.class));
                    return;
                }
                return;
            default:
                if (activity.isSessionCurrent(sessionId, token)) {
                    activity.startActivity(new Intent(activity, V2RealnameActivity.class));
                    return;
                }
                return;
        }
    }
}
