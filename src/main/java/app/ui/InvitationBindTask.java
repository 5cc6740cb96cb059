/*
 * Runs one step of invitation binding per mode. Mode 1 does the background check and posts its
 * outcome through mainHandler: mode 3 when binding is disabled, UiTask kind 4 with the session
 * user id when it is enabled, and mode 4, which lands in the default branch, on any exception. The
 * remaining modes change the UI only while isCurrentRequest still holds. Modes 0 and 2 also clear
 * binding, ending an in-flight bind, while mode 3 and the default only show a notice.
 */
package app.ui;

import android.os.Handler;

import cn.brarolix.app.v2.V2InvitationActivity;

/**
 * Mode 1 checks the config and session off the main thread. Modes 0, 2, 3 and the default are UI
 * results, applied only while isCurrentRequest still holds for requestId and accessToken.
 */
public final class InvitationBindTask implements Runnable {
    public final int mode;
    public final V2InvitationActivity activity;
    public final long requestId;
    public final String accessToken;

    public InvitationBindTask(V2InvitationActivity activity, long requestId, String accessToken, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.accessToken = accessToken;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                if (activity.isCurrentRequest(requestId, accessToken)) {
                    // Only here and in mode 2 is binding cleared, and only for the current
                    // request.
                    activity.binding = false;
                    activity.showBindingState(null, true);
                }
                break;
            }
            case 1: {
                Handler handler = activity.mainHandler;
                try {
                    // Two suppliers are built with different kinds: kind 1 feeds the enabled check
                    // and kind 2 backs the client that reads the session user id.
                    InvitationSupplier config = new InvitationSupplier(activity, requestId, accessToken, 1);
                    boolean enabled = PartnerClient.isGoldEnabled(config);

                    if (!enabled) {
                        handler.post(new InvitationBindTask(activity, requestId, accessToken, 3));
                    } else {
                        InvitationSupplier config2 = new InvitationSupplier(activity, requestId, accessToken, 2);
                        PartnerClient client = new PartnerClient(config2, null);
                        String result = client.getSessionUserId();
                        // The casts to Object select the UiTask constructor that takes Object
                        // arguments.
                        handler.post(new UiTask((Object) activity, requestId, (Object) accessToken, (Object) result, 4));
                    }
                } catch (Exception e) {
                    handler.post(new InvitationBindTask(activity, requestId, accessToken, 4));
                }
                break;
            }
            case 2: {
                if (activity.isCurrentRequest(requestId, accessToken)) {
                    activity.binding = false;
                    activity.showBindingState("推荐关系尚未确认。请重试；若已有归属或邀请码不可用，请在“我的推荐”核对，或联系管理员核对。", false);
                }
                break;
            }
            case 3: {
                if (activity.isCurrentRequest(requestId, accessToken)) {
                    activity.showNotice("推荐绑定暂未开放", "不会更改你的账号或已有归属。", false);
                }
                break;
            }
            default: {
                if (activity.isCurrentRequest(requestId, accessToken)) {
                    // This notice passes true as its last argument, while mode 3 passes false.
                    activity.showNotice("账号暂未确认", "请检查网络后重试，未发送推荐绑定请求。", true);
                }
                break;
            }
        }
    }
}
