/*
 * Applies a loaded configuration snapshot to a ChestSession, doing nothing if the session is
 * closed or its sequence no longer equals sessionId. All state decisions happen while holding the
 * session's lock, and onLoadFailed or notifyChanged is called only after the lock is released.
 */
package app.ui;

import java.util.function.Consumer;

public final class StateUpdateConsumer implements Consumer<ConfigSnapshot> {
    public final ChestSession owner;
    public final long sessionId;
    public final long requestId;

    public StateUpdateConsumer(ChestSession owner, long sessionId, long requestId) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.requestId = requestId;
    }

    @Override
    public final void accept(ConfigSnapshot state) {
        boolean failed;
        synchronized (owner) {
            if (owner.closed || owner.sequence != sessionId) {
                return;
            }
            // Only an unlocked snapshot for the current request changes state, and it counts as a
            // failure if it is unpublished; stale or locked snapshots skip straight to
            // notifyChanged.
            if (owner.isCurrent(requestId) && !state.locked) {
                if (!state.published) {
                    failed = true;
                } else {
                    owner.cancelLoading();
                    owner.status = "ready";
                    owner.message = "";
                    // The pending object is closed unless it is also the current one, so the
                    // active object stays open.
                    if (owner.pending != null && owner.pending != owner.current) {
                        owner.pending.close();
                    }
                    owner.pending = null;
                    failed = false;
                }
            } else {
                failed = false;
            }
        }
        if (failed) {
            owner.onLoadFailed(requestId);
        } else {
            owner.notifyChanged();
        }
    }
}
