package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;

import app.core.ActionRunnable;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2GoldActivity;
import cn.brarolix.app.v2.V2InvitationActivity;

/**
 * Refreshes an activity when accessToken changes. Mode 0 expects V2AgentCenterActivity, 1 expects
 * V2GoldActivity, and any other mode expects V2InvitationActivity. The cast fails if the type
 * differs.
 */
public final class PrefsRefreshListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final Activity activity;

    public final int mode;

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (this.mode) {
            case 0: {
                V2AgentCenterActivity activity2 = (V2AgentCenterActivity)activity;
                activity2.getClass();
                // key can be null when preferences are cleared, and the literal-first equals
                // treats that as no match. The refresh is posted through mainHandler and does not
                // run inside the callback.
                if (!"accessToken".equals(key)) return;
                activity2.mainHandler.post(new ActionRunnable(1, activity2));
                return;
            }
            case 1: {
                V2GoldActivity activity3 = (V2GoldActivity)activity;
                activity3.getClass();
                if (!"accessToken".equals(key)) return;
                activity3.mainHandler.post(new GoldActionRunnable(activity3, 0));
                return;
            }
            default: {
                V2InvitationActivity activity4 = (V2InvitationActivity)activity;
                activity4.getClass();
                if (!"accessToken".equals(key)) return;
                activity4.mainHandler.post(new ActionRunnable(3, activity4));
            }
        }
    }

    public PrefsRefreshListener(Activity activity, int mode) {
        
        this.mode = mode;
        this.activity = activity;
    }
}
