package app.ui;

import cn.brarolix.app.v2.V2InvitationActivity;

import java.util.function.Supplier;

public final class InvitationSupplier implements Supplier<Object> {
    public final int kind;
    public final V2InvitationActivity activity;
    public final long requestId;
    public final String token;

    public InvitationSupplier(V2InvitationActivity activity, long requestId, String token, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.token = token;
    }

    @Override
    public final Object get() {
        // All three kinds behave the same. The token is returned only while its request is still
        // current; otherwise the result is null.
        switch (kind) {
            case 0: {
                // Returning null marks the result as stale for the consumer.
                return activity.isCurrentRequest(requestId, token) ? token : null;
            }
            case 1: {
                return activity.isCurrentRequest(requestId, token) ? token : null;
            }
            default: {
                return activity.isCurrentRequest(requestId, token) ? token : null;
            }
        }
    }
}
