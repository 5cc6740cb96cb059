package app.ui;

import android.content.Intent;
import android.view.View;

import cn.brarolix.app.v2.V2AgentCenterActivity;

public final class InviteShareListener implements View.OnClickListener {
    public final V2AgentCenterActivity activity;
    public final long agentId;
    public final String code;
    public final String link;

    public InviteShareListener(V2AgentCenterActivity v2AgentCenterActivity, long agentId, String code, String link) {
        this.activity = v2AgentCenterActivity;
        this.agentId = agentId;
        this.code = code;
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored once the agent id and code no longer match the current session.
        if (this.activity.isSessionCurrent(this.agentId, this.code)) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "邀请你加入星禾 AI+：" + this.link);
            // The chooser wrapper makes the user pick a target app on every share instead of
            // reusing a default.
            this.activity.startActivity(Intent.createChooser(share, "分享邀请链接"));
        }
    }
}
