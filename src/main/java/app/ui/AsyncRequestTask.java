package app.ui;

import android.os.Handler;

import cn.brarolix.app.v2.V2AgentCenterActivity;

/**
 * Runs the agent request off the handler's thread and posts the outcome back through the handler,
 * tagged with requestId and timestamp.
 */
public final class AsyncRequestTask implements Runnable {
    public final V2AgentCenterActivity activity;
    public final long requestId;
    public final String model;
    public final long timestamp;
    public final String endpoint;
    public final String appKey;
    public final String locale;
    public final String tag;
    public final CallbackQueue options;

    public AsyncRequestTask(V2AgentCenterActivity activity, long requestId, String model, long timestamp, String endpoint, String appKey, String locale, String tag, CallbackQueue options) {
        this.activity = activity;
        this.requestId = requestId;
        this.model = model;
        this.timestamp = timestamp;
        this.endpoint = endpoint;
        this.appKey = appKey;
        this.locale = locale;
        this.tag = tag;
        this.options = options;
    }

    @Override
    public void run() {
        Handler handler = activity.mainHandler;
        try {
            ActiveUserSupplier listener = new ActiveUserSupplier(activity, requestId, model, timestamp);
            PartnerClient client = new PartnerClient(listener, endpoint);
            MembersResponse result = client.listMembers(appKey, locale, tag, options);
            handler.post(new AgentUpdateTask(activity, requestId, model, timestamp, result, 0));
        } catch (Exception e) {
            // Any exception becomes a result with flag 1, so the handler always receives exactly
            // one callback per run.
            handler.post(new AgentUpdateTask(activity, requestId, model, timestamp, e, 1));
        }
    }
}
