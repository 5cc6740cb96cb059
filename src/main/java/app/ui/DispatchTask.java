/*
 * Multiplexes several deferred actions, with kind deciding how owner and payload are cast. Kinds 0
 * and 1 work on a ChestSession, kind 2 on a V2GoldActivity, kind 3 on a V2PointsActivity, and any
 * other kind on a V2PreviewActivity. timestamp is compared with the owner's current request or
 * generation value, so results from superseded requests are dropped. Kinds 0 and 2 do the blocking
 * work and report back through the session or the activity's mainHandler. The other kinds change
 * owner state directly, so they must run where that state may be changed.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import app.core.ActivityTask;
import app.core.ApiResponse;
import cn.brarolix.app.v2.V2GoldActivity;
import cn.brarolix.app.v2.V2PointsActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final long timestamp;

    /**
     * Shortcut for the gold-enabled check; kind is fixed at 2.
     */
    public DispatchTask(V2GoldActivity owner, TokenSupplier payload, long timestamp) {
        this.kind = 2;
        this.owner = owner;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    /**
     * Argument order differs from the field order. The owner and payload types must match kind, or
     * run throws ClassCastException.
     */
    public DispatchTask(Object owner, long timestamp, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ChestSession ref = (ChestSession) owner;
                CallbackQueue payload = (CallbackQueue) this.payload;
                // Dereferences ref outside the try, so a null owner throws NullPointerException
                // instead of reaching onLoadFailed.
                ref.getClass();
                try {
                    AccountOverview snapshot = ref.cache.getOverview(payload);
                    // The overview must belong to this session's account. A mismatch throws and is
                    // reported through onLoadFailed.
                    if (!ref.accountId.equals(snapshot.userId)) {
                        throw new IllegalStateException();
                    }
                    GoldClient client;
                    synchronized (ref) {
                        // Under the session lock, the result is discarded if the session has moved
                        // past timestamp or the payload is already done. Otherwise the new
                        // sequence, together with timestamp, is baked into the client's
                        // StateUpdateConsumer.
                        if (!ref.isCurrent(timestamp) || payload.isDone()) {
                            return;
                        }
                        ref.accountInfo = snapshot;
                        ref.sequence += 1L;
                        client = new GoldClient(ref.accountId, ref.config, ref.client, ref.clockSource, ref.uuidSupplier, new RunnableConsumer(), new StateUpdateConsumer(ref, ref.sequence, timestamp), ref.timeoutMs, snapshot.currentDraw);
                        ref.current = client;
                    }
                    // The client lock is taken only after the session lock is released. start is
                    // skipped if the client is already closed, busy or active.
                    synchronized (client) {
                        if (client.closed || client.busy || client.active) {
                            return;
                        }
                    }
                    client.start("initialize");
                } catch (Exception e) {
                    // Every failure, including the account mismatch, reports the same timestamp to
                    // onLoadFailed.
                    ref.onLoadFailed(timestamp);
                }
                break;
            }
            case 1: {
                ChestSession ref = (ChestSession) owner;
                PreviewState payload = (PreviewState) this.payload;
                synchronized (ref) {
                    // The listener gets the state only while the session is open and its
                    // generation equals timestamp. It is called outside the lock, and any
                    // exception it throws is swallowed.
                    if (ref.closed || ref.generation != timestamp) {
                        return;
                    }
                }
                try {
                    ref.listener.accept(payload);
                } catch (Exception e) {
                    // ignored
                }
                break;
            }
            case 2: {
                TokenSupplier payload = (TokenSupplier) this.payload;
                V2GoldActivity ref = (V2GoldActivity) owner;
                Handler handler = ref.mainHandler;
                try {
                    // A disabled feature posts GoldStateNotifier kind 1. If enabled, the session
                    // user id goes to UiTask kind 2. An exception from either step posts
                    // GoldStateNotifier kind 2, and all three outcomes carry the same timestamp
                    // through mainHandler.
                    boolean enabled = PartnerClient.isGoldEnabled(payload);

                    if (!enabled) {
                        handler.post(new GoldStateNotifier(ref, timestamp, 1));
                    } else {
                        PartnerClient client = new PartnerClient(payload, null);
                        String result = client.getSessionUserId();
                        handler.post(new UiTask(ref, timestamp, payload, result, 2));
                    }
                } catch (Exception e) {
                    handler.post(new GoldStateNotifier(ref, timestamp, 2));
                }
                break;
            }
            case 3: {
                V2PointsActivity ref = (V2PointsActivity) owner;
                String payload = (String) this.payload;
                // Only the request still current for this payload builds the card; otherwise
                // nothing changes, loading included.
                if (ref.isCurrentRequest(timestamp, payload)) {
                    ref.loading = false;
                    ref.recordsLayout.removeAllViews();
                    LinearLayout layout = ref.createCardLayout();
                    View view = ref.createTextView("尚未开通代理身份", 22, UiStyles.colorInk, true);
                    ref.addWithTopMargin(layout, view, 0);
                    view = ref.createTextView("积分记录面向代理账号；在卡密兑换中使用代理资格卡，开通后继续使用原账号。", 14, UiStyles.colorGray, false);
                    ref.addWithTopMargin(layout, view, 14);
                    view = UiStyles.createPrimaryButton(ref, "前往卡密兑换");
                    view.setOnClickListener(new PointsClickListener(ref, 5));
                    ref.addWithTopMargin(layout, view, 24);
                    ref.addWithTopMargin(ref.recordsLayout, layout, 0);
                }
                break;
            }
            default: {
                V2PreviewActivity ref = (V2PreviewActivity) owner;
                ApiResponse payload = (ApiResponse) this.payload;
                ActivityTask poller = ref.assetPoller;
                // The poller runs for every result, stale or not. Only the matching
                // videoRequestId updates the page.
                if (poller != null) {
                    poller.run();
                }
                // On a match, dirty is cleared, a page still on video_progress falls back to
                // video_input and is rebuilt, and then the response's error message is shown.
                if (timestamp == ref.videoRequestId) {
                    ref.dirty = false;
                    if ("video_progress".equals(ref.currentPage)) {
                        ref.currentPage = "video_input";
                        ref.rebuildPage();
                    }
                    ref.showMessage(payload.extractErrorMessage());
                }
                break;
            }
        }
    }
}
