/*
 * Builds a PartnerClient for one members request, calls listMembers with the scope, cursor,
 * revision and options, and wraps the outcome in an AgentUpdateTask. Success is wrapped with code
 * 0 and the response; failure is wrapped with code 1 and the exception. The same sessionId, token
 * and requestId go both to the ActiveUserSupplier handed to the client and to the update task.
 * That ties each result to the request that produced it.
 */
package app.ui;

import android.os.Handler;

import cn.brarolix.app.v2.V2AgentCenterActivity;

/**
 * Runs the agent request off the handler's thread and posts the outcome back through the handler,
 * tagged with sessionId and requestId.
 */
public final class AsyncRequestTask implements Runnable {
    public final V2AgentCenterActivity activity;
    public final long sessionId;
    public final String token;
    public final long requestId;
    public final String userId;
    public final String scope;
    public final String cursor;
    public final String revision;
    public final CallbackQueue options;

    public AsyncRequestTask(V2AgentCenterActivity activity, long sessionId, String token, long requestId, String userId, String scope, String cursor, String revision, CallbackQueue options) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.token = token;
        this.requestId = requestId;
        this.userId = userId;
        this.scope = scope;
        this.cursor = cursor;
        this.revision = revision;
        this.options = options;
    }

    @Override
    public void run() {
        // The handler is read once before the request, so the success post and the failure post go
        // through the same handler reference.
        Handler handler = activity.mainHandler;
        try {
            ActiveUserSupplier listener = new ActiveUserSupplier(activity, sessionId, token, requestId);
            PartnerClient client = new PartnerClient(listener, userId);
            MembersResponse result = client.listMembers(scope, cursor, revision, options);
            handler.post(new AgentUpdateTask(activity, sessionId, token, requestId, result, 0));
        } catch (Exception e) {
            handler.post(new AgentUpdateTask(activity, sessionId, token, requestId, e, 1));
        }
    }
}
