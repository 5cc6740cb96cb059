/*
 * Opens the system share chooser with a plain-text invite message built from the link. This
 * happens only while the captured session id and token still match the activity's current session.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import cn.brarolix.app.v2.V2AgentCenterActivity;

public final class InviteShareListener implements View.OnClickListener {
    public final V2AgentCenterActivity activity;
    public final long sessionId;
    public final String token;
    public final String link;

    public InviteShareListener(V2AgentCenterActivity v2AgentCenterActivity, long sessionId, String token, String link) {
        this.activity = v2AgentCenterActivity;
        this.sessionId = sessionId;
        this.token = token;
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored once the session id and token no longer match the current session.
        if (this.activity.isSessionCurrent(this.sessionId, this.token)) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "邀请你加入星禾 AI+：" + this.link);
            // Wrapping the intent in a chooser makes the system show the app picker on each share
            // instead of using a remembered default.
            this.activity.startActivity(Intent.createChooser(share, "分享邀请链接"));
        }
    }
}
