/*
 * Runs on a worker thread and may deliver the favorites twice for one load: first from the
 * response cache, then from the server. Both deliveries and the failure path are posted to the UI
 * thread and carry the same container, requestTime and token, so the UI side sees the two
 * deliveries as one request.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ApiResponse;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the favorites list. Unless skipCache is set, a cached reply is applied first; the server is
 * asked either way and its reply is cached and applied again. Results go to PreviewSyncTask mode 0,
 * a failure to FavoriteSyncTask, both tagged with container, requestTime and token.
 */
public final class PreviewLoadTask implements Runnable {
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final long requestTime;
    public final String token;
    public final boolean skipCache;
    public final String cacheKey;
    public final LinearLayout listLayout;
    public final LinearLayout metricView;
    public final TextView statusView;

    public PreviewLoadTask(V2PreviewActivity activity, LinearLayout container, long requestTime, String token, boolean skipCache, String cacheKey, LinearLayout listLayout, LinearLayout metricView, TextView statusView) {
        this.activity = activity;
        this.container = container;
        this.requestTime = requestTime;
        this.token = token;
        this.skipCache = skipCache;
        this.cacheKey = cacheKey;
        this.listLayout = listLayout;
        this.metricView = metricView;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        // Set once a cached list has reached the UI; the failure task then leaves it in place.
        AtomicBoolean cachedShown = new AtomicBoolean(false);
        // The cache belongs to the activity, so every load of this list shares the entries stored
        // under the same key.
        PartnerClient cache = activity.responseCache;
        try {
            // A null cacheKey turns caching off entirely. Nothing is read here, and nothing is
            // written after the server answers.
            if (!skipCache && cacheKey != null) {
                String cachedRaw = cache.getCached(cacheKey);
                if (cachedRaw != null) {
                    try {
                        // The cache holds the whole server body, as stored below, so it is
                        // unwrapped through data just like a live reply. A missing data object or
                        // favorites array throws into the inner catch and does not reach the
                        // failure task.
                        JSONObject cached = new JSONObject(cachedRaw).getJSONObject("data");
                        JSONArray favorites = cached.getJSONArray("favorites");
                        activity.runOnUiThread(new PreviewSyncTask(activity, container, requestTime, token, cached, favorites, metricView, listLayout, statusView));
                        // The flag is set only after the post succeeds, so a cache body that fails
                        // to parse leaves it false.
                        cachedShown.set(true);
                    } catch (Exception ignored) {
                        // An unreadable cached reply falls through to the server.
                    }
                }
            }
            // The server is asked even after a cache hit, so the list can be drawn twice. The
            // second draw replaces the cached data with the live data.
            ApiResponse response = ApiClient.get("/api/v1/inspiration/favorites", token);
            JSONObject root = new JSONObject(response.body);
            JSONObject data = root.optJSONObject("data");
            // Three cases count as failure: a non-success HTTP status, a body whose success flag
            // is false or absent, and a missing data object. All three become an exception that
            // carries the server's error text.
            if (!response.isSuccessStatus() || !root.optBoolean("success") || data == null) {
                throw new IllegalStateException(response.extractErrorMessage());
            }
            // getJSONArray throws when favorites is absent. Such a reply is neither cached nor
            // applied, and the load ends in the failure task.
            JSONArray favorites = data.getJSONArray("favorites");
            // Only a reply that passed the checks above is cached.
            if (cacheKey != null) {
                // The raw body is stored, not the parsed data, which is why the cache read above
                // goes through data again.
                cache.putCached(cacheKey, response.body);
            }
            activity.runOnUiThread(new PreviewSyncTask(activity, container, requestTime, token, data, favorites, metricView, listLayout, statusView));
        } catch (Exception e) {
            // Network errors, a non-JSON body and the checks above all end here. cachedShown tells
            // the failure task whether cached favorites are already on screen.
            activity.runOnUiThread(new FavoriteSyncTask(activity, container, requestTime, token, cachedShown, statusView, metricView, listLayout));
        }
    }
}
