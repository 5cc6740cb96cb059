package app.ui;

import cn.brarolix.app.v2.V2AgentCenterActivity;

/**
 * Task that displays a status message.
 */
public final class AgentStatusTask implements Runnable {
    /**
     * Shows one status message for a session; the message is dropped if the session has changed
     * before this runs.
     */
    public final int mode;
    public final V2AgentCenterActivity activity;
    public final long sessionId;
    public final String token;

    /**
     * Constructs a AgentStatusTask instance.
     *
     * @param activity the activity instance
     * @param sessionId the sessionId value
     * @param token the token value
     * @param mode the mode value
     */
    public AgentStatusTask(V2AgentCenterActivity activity, long sessionId,
            String token, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.sessionId = sessionId;
        this.token = token;
    }

    /**
     * Every branch checks isSessionCurrent with the captured sessionId and token first, so a task
     * queued for a replaced session shows nothing.
     */
    @Override
    public final void run() {
        // The last showMessage argument is false for modes 0 and 1 and true for every other mode,
        // including negative ones.
        switch (mode) {
            case 0:
                if (activity.isSessionCurrent(sessionId, token)) {
                    activity.showMessage("\u4ee3\u7406\u4e2d\u5fc3\u6682\u672a\u5f00\u653e",
                            "\u5f00\u653e\u540e\u4f7f\u7528\u5f53\u524d\u8d26\u53f7\u5373\u53ef\u8fdb\u5165\u3002", false);
                }
                break;
            case 1:
                if (activity.isSessionCurrent(sessionId, token)) {
                    activity.showMessage("\u4ee3\u7406\u8eab\u4efd\u5c1a\u672a\u5f00\u901a",
                            "\u8bf7\u8fd4\u56de\u5361\u5bc6\u5151\u6362\uff0c\u4f7f\u7528\u4ee3\u7406\u8d44\u683c\u5361\u3002\u8d26\u53f7\u4e0e\u539f\u6709\u8d44\u4ea7\u4fdd\u6301\u4e0d\u53d8\u3002", false);
                }
                break;
            default:
                if (activity.isSessionCurrent(sessionId, token)) {
                    activity.showMessage("\u8d26\u672c\u6682\u672a\u540c\u6b65",
                            "\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002\u672a\u8bfb\u53d6\u6210\u529f\u7684\u91d1\u989d\u4e0d\u4f1a\u663e\u793a\u4e3a\u96f6\u3002", true);
                }
                break;
        }
    }
}
