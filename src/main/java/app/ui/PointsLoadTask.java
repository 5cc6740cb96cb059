package app.ui;

import android.os.Handler;

import cn.brarolix.app.v2.V2PointsActivity;

public final class PointsLoadTask implements Runnable {
    public final V2PointsActivity activity;
    public final long itemId;
    public final String sessionKey;
    public final int fetchMode;
    public final String extra;

    public PointsLoadTask(V2PointsActivity activity, long itemId, String sessionKey, int fetchMode, String extra) {
        this.activity = activity;
        this.itemId = itemId;
        this.sessionKey = sessionKey;
        this.fetchMode = fetchMode;
        this.extra = extra;
    }

    /**
     * Runs off the main thread. Every result is posted back through mainHandler, and any exception
     * becomes a PointsSyncTask.
     */
    @Override
    public final void run() {
        Handler mainHandler = activity.mainHandler;
        try {
            TokenSupplier tokenSupplier = new TokenSupplier(activity, itemId, sessionKey, 1);
            // First the session user id is resolved with a client that has no user. A second
            // client then carries that id for the overview and team calls.
            String sessionUserId = new PartnerClient(tokenSupplier, null).getSessionUserId();
            PartnerClient partnerClient = new PartnerClient(tokenSupplier, sessionUserId);
            // An overview value of "none" sends the activity to DispatchTask mode 3, and no point
            // entries are loaded.
            if ("none".equals(partnerClient.getOverview(new CallbackQueue(0)).level)) {
                mainHandler.post(new DispatchTask(activity, itemId, sessionKey, 3));
            } else {
                // Team info is fetched only in fetch mode 0. Other modes pass null.
                String teamInfo = fetchMode == 0 ? partnerClient.getTeam(new CallbackQueue(0)).points : null;
                LabeledValue entries = new PartnerClient(new ApiClient(), sessionKey).listPointEntries(fetchMode, extra);
                mainHandler.post(new V2UpdateTask(activity, itemId, sessionKey, entries, fetchMode, teamInfo));
            }
        } catch (Exception error) {
            mainHandler.post(new PointsSyncTask(activity, itemId, sessionKey, fetchMode));
        }
    }
}
