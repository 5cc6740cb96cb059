/*
 * Binds each PreviewState response to the gold fixture view and may post a GoldStateNotifier to
 * the activity's main handler.
 */
package app.ui;

import cn.brarolix.app.v2.V2GoldActivity;

import java.util.function.Consumer;

public final class GoldEventConsumer implements Consumer {
    public final V2GoldActivity activity;
    public final long requestId;
    public final GoldFixtureView fixtureView;

    public GoldEventConsumer(V2GoldActivity activity, long requestId, GoldFixtureView fixtureView) {
        this.activity = activity;
        this.requestId = requestId;
        this.fixtureView = fixtureView;
    }

    @Override
    public void accept(Object value) {
        PreviewState response = (PreviewState) value;
        // Responses from superseded requests, or arriving after chestView was replaced, are
        // ignored.
        if (activity.isRequestCurrent(requestId) && activity.chestView == fixtureView) {
            fixtureView.bindRecord(response);
            // Notifies only for a changed "ready" response with a "result" status and a source.
            // pendingKeys.add doubles as the duplicate check, so each source key posts at most
            // once.
            if ("ready".equals(response.name) && response.changed
                    && response.statusInfo != null && "result".equals(response.statusInfo.state)
                    && response.statusInfo.source != null && activity.pendingKeys.add(response.statusInfo.source.key)) {
                activity.mainHandler.post(new GoldStateNotifier(activity, requestId, 0));
            }
        }
    }
}
