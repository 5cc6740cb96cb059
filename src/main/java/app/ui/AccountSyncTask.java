/*
 * Loads membership data for the account screen, showing a cached copy first and then replacing it
 * with a fresh network response. Both copies go through applyMembershipResponse. Any failure hands
 * off to PreviewTask2 on the UI thread. The token and container checks at the start make a task
 * started for an older screen or login a no-op.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ApiResponse;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AccountSyncTask implements Runnable {

    public final LinearLayout infoLayout;

    public final boolean force;

    public final LinearLayout fallbackLayout;

    public final V2PreviewActivity activity;

    public final TextView nameView;

    public final TextView statusView;

    public final LinearLayout container;

    public final String token;

    public final TextView hintView;

    public final String cacheKey;

    @Override
    public final void run() {
        // The task stops if the content layout was replaced or the stored access token changed
        // since the task was created.
        if (activity.contentLayout != container) return;
        String storedToken = activity.prefs.getString("accessToken", "");
        if (!token.equals(storedToken)) return;
        // Records whether cached data reached the screen, so the failure handler can tell whether
        // the user is already seeing something.
        AtomicBoolean cachedShown = new AtomicBoolean(false);
        PartnerClient partnerClient = activity.responseCache;
        try {
            String cached;
            // The cache is read only when force is false and cacheKey is non-null.
            if (!(force || cacheKey == null)) {
                cached = partnerClient.getCached(cacheKey);
            } else {
                cached = null;
            }
            if (cached != null) {
                try {
                    activity.applyMembershipResponse(container, infoLayout, nameView, statusView, hintView, token, cached);
                    cachedShown.set(true);
                }
                catch (Exception exception) {
                    // a broken cached copy is ignored; the fresh request below still runs
                }
            }
            // The fresh request runs even after a cached copy was shown, so the screen always gets
            // updated data when the call succeeds.
            ApiResponse apiResponse = ApiClient.get("/api/v1/membership", token);
            // A non-success status is turned into an exception so it takes the same fallback path
            // as a network error.
            if (!apiResponse.isSuccessStatus()) {
                throw new IllegalStateException("会员数据未同步");
            }
            String body = apiResponse.body;
            // The fresh body is cached before it is applied. If applying it throws, the next
            // non-forced run still finds this copy.
            if (cacheKey != null) {
                partnerClient.putCached(cacheKey, body);
            }
            activity.applyMembershipResponse(container, infoLayout, nameView, statusView, hintView, token, body);
            return;
        }
        catch (Exception exception) {
            // Catches request failures and errors while applying the fresh body, and passes
            // cachedShown so the fallback can keep or replace what is on screen.
            activity.runOnUiThread(new PreviewTask2(activity, cachedShown, container, token, hintView, nameView, infoLayout, statusView, fallbackLayout));
        }
    }

    public AccountSyncTask(V2PreviewActivity activity, LinearLayout container, String token, boolean force, String cacheKey, LinearLayout infoLayout, TextView nameView, TextView statusView, TextView hintView, LinearLayout fallbackLayout) {
        
        this.activity = activity;
        this.container = container;
        this.token = token;
        this.force = force;
        this.cacheKey = cacheKey;
        this.infoLayout = infoLayout;
        this.nameView = nameView;
        this.statusView = statusView;
        this.hintView = hintView;
        this.fallbackLayout = fallbackLayout;
    }
}
