package app.ui;

import cn.brarolix.app.v2.V2AgentCenterActivity;

import java.util.function.Supplier;

public final class ActiveUserSupplier implements Supplier {
    public final V2AgentCenterActivity activity;
    public final long sessionId;
    public final String token;
    public final long expectedId;

    public ActiveUserSupplier(V2AgentCenterActivity activity, long sessionId, String token, long expectedId) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.token = token;
        this.expectedId = expectedId;
    }

    @Override
    public Object get() {
        // Returns the token only while the session is still current and no newer request has
        // replaced expectedId. null marks the result as stale.
        return !activity.isSessionCurrent(sessionId, token) || expectedId != activity.requestId
            ? null : token;
    }
}
