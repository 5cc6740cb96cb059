/*
 * Runs on the UI thread and chooses its action from mode. Mode 0 resets the activity's data
 * session if one exists, mode 1 shows a status with the last flag false, and any other mode shows
 * a status with the flag true.
 */
package app.ui;

import cn.brarolix.app.v2.V2GoldActivity;

// Shows the outcome of a gold screen request, if that request is still the current one.
public final class GoldStateNotifier implements Runnable {
    public final int mode;
    public final V2GoldActivity activity;
    public final long requestId;

    /**
     * Every branch acts only when activity.isRequestCurrent(requestId) returns true.
     */
    public GoldStateNotifier(V2GoldActivity activity, long requestId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                if (activity.isRequestCurrent(this.requestId)) {
                    // The session field may be null, so it is read once into a local and checked
                    // before reset.
                    ChestSession session = activity.dataSession;
                    if (session != null) {
                        session.reset();
                    }
                }
                return;
            case 1:
                if (activity.isRequestCurrent(this.requestId)) {
                    activity.showStatus("爆爆金暂未开放", "开放后可使用同一账号进入。", false);
                }
                return;
            default:
                if (activity.isRequestCurrent(this.requestId)) {
                    activity.showStatus("暂未连接成功", "请确认网络与登录状态后重试。已确认的收藏会从服务器恢复。", true);
                }
        }
    }
}
