/*
 * Loads one page of point entries off the main thread and posts the outcome through the activity's
 * main handler. It resolves the session user id through a PartnerClient backed by a TokenSupplier,
 * then reads the partner overview: level "none" posts a DispatchTask, and otherwise the entries
 * for the offset and category are fetched and handed to V2UpdateTask. Any exception along the way
 * posts a PointsSyncTask with the same request id, token and offset instead.
 */
package app.ui;

import android.os.Handler;

import cn.brarolix.app.v2.V2PointsActivity;

public final class PointsLoadTask implements Runnable {
    public final V2PointsActivity activity;
    public final long requestId;
    public final String accessToken;
    public final int offset;
    public final String category;

    public PointsLoadTask(V2PointsActivity activity, long requestId, String accessToken, int offset, String category) {
        this.activity = activity;
        this.requestId = requestId;
        this.accessToken = accessToken;
        this.offset = offset;
        this.category = category;
    }

    @Override
    public final void run() {
        Handler mainHandler = activity.mainHandler;
        try {
            TokenSupplier tokenSupplier = new TokenSupplier(activity, requestId, accessToken, 1);
            String sessionUserId = new PartnerClient(tokenSupplier, null).getSessionUserId();
            PartnerClient partnerClient = new PartnerClient(tokenSupplier, sessionUserId);
            if ("none".equals(partnerClient.getOverview(new CallbackQueue(0)).level)) {
                mainHandler.post(new DispatchTask(activity, requestId, accessToken, 3));
            } else {
                // Team info is fetched only for the first page (offset 0). Later pages pass null.
                String teamInfo = offset == 0 ? partnerClient.getTeam(new CallbackQueue(0)).points : null;
                // The entries call uses a fresh ApiClient with the raw access token rather than
                // the TokenSupplier used for the overview and team calls.
                LabeledValue entries = new PartnerClient(new ApiClient(), accessToken).listPointEntries(offset, category);
                mainHandler.post(new V2UpdateTask(activity, requestId, accessToken, entries, offset, teamInfo));
            }
        } catch (Exception error) {
            mainHandler.post(new PointsSyncTask(activity, requestId, accessToken, offset));
        }
    }
}
