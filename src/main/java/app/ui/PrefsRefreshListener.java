/*
 * Watches shared preferences for each of three activities. When the "accessToken" key changes, it
 * posts that activity's refresh runnable to the activity's mainHandler. Mode 0 is paired with the
 * agent center, mode 1 with the gold screen, and any other mode with the invitation screen, so the
 * mode must match the activity passed in.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;

import app.core.ActionRunnable;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2GoldActivity;
import cn.brarolix.app.v2.V2InvitationActivity;

public final class PrefsRefreshListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final Activity activity;

    public final int mode;

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (this.mode) {
            case 0: {
                V2AgentCenterActivity agentCenter = (V2AgentCenterActivity)activity;
                agentCenter.getClass();
                // Changes to any other key are ignored, so only login or logout changes trigger a
                // reload.
                if (!"accessToken".equals(key)) return;
                // The refresh is posted rather than run inline, so it runs later as its own
                // message on the handler's looper, outside this listener callback.
                agentCenter.mainHandler.post(new ActionRunnable(1, agentCenter));
                return;
            }
            case 1: {
                V2GoldActivity goldActivity = (V2GoldActivity)activity;
                goldActivity.getClass();
                if (!"accessToken".equals(key)) return;
                goldActivity.mainHandler.post(new GoldActionRunnable(goldActivity, 0));
                return;
            }
            default: {
                V2InvitationActivity invitationActivity = (V2InvitationActivity)activity;
                invitationActivity.getClass();
                if (!"accessToken".equals(key)) return;
                invitationActivity.mainHandler.post(new ActionRunnable(3, invitationActivity));
            }
        }
    }

    public PrefsRefreshListener(Activity activity, int mode) {
        
        this.mode = mode;
        this.activity = activity;
    }
}
