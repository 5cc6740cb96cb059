package app.ui;

import cn.brarolix.app.v2.V2AgentCenterActivity;

import java.util.function.Supplier;

public final class ActiveUserSupplier implements Supplier {
    public final V2AgentCenterActivity activity;
    public final long userId;
    public final String key;
    public final long expectedId;

    public ActiveUserSupplier(V2AgentCenterActivity activity, long userId, String key, long expectedId) {
        this.activity = activity;
        this.userId = userId;
        this.key = key;
        this.expectedId = expectedId;
    }

    @Override
    public Object get() {
        // Returns the key only while the session is still current and no newer request has
        // replaced expectedId. null marks the result as stale.
        return !activity.isSessionCurrent(userId, key) || expectedId != activity.requestId
            ? null : key;
    }
}
