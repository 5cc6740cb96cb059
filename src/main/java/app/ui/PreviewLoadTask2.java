/*
 * Loads one page of assets for the preview screen in two stages. First an optional cached page is
 * parsed and shown; then the network result is fetched, written back to the cache and shown. Each
 * stage posts a ModelRefreshTask to the UI thread, with mode 0 for the cache and 1 for the
 * network, carrying the parsed rows, the raw asset array and the total. Any failure in the network
 * stage posts AccountActionTask with the cachedShown flag, so the UI knows whether cached content
 * is already on screen.
 */
package app.ui;

import android.widget.LinearLayout;

import app.core.ApiResponse;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PreviewLoadTask2 implements Runnable {
    public final V2PreviewActivity activity;
    public final boolean forceRefresh;
    public final String cacheKey;
    public final String listKey;
    public final boolean showDetails;
    public final LinearLayout contentLayout;
    public final LinearLayout listLayout;
    public final PageCursor pageCursor;
    public final Point request;
    public final String accessToken;
    public final int pageSize;
    public final String path;

    /**
     * Every field is passed on unchanged to ModelRefreshTask or AccountActionTask.
     */
    public PreviewLoadTask2(V2PreviewActivity activity, boolean forceRefresh, String cacheKey, String listKey, boolean showDetails, LinearLayout contentLayout, LinearLayout listLayout, PageCursor pageCursor, Point request, String accessToken, int pageSize, String path) {
        this.activity = activity;
        this.forceRefresh = forceRefresh;
        this.cacheKey = cacheKey;
        this.listKey = listKey;
        this.showDetails = showDetails;
        this.contentLayout = contentLayout;
        this.listLayout = listLayout;
        this.pageCursor = pageCursor;
        this.request = request;
        this.accessToken = accessToken;
        this.pageSize = pageSize;
        this.path = path;
    }

    @Override
    public final void run() {
        // The flag is held in a mutable object so the failure task can read whether the cache
        // stage handed a page to the UI.
        AtomicBoolean cachedShown = new AtomicBoolean(false);

        PartnerClient client = activity.responseCache;

        try {
            // forceRefresh or a null cacheKey skips the cache. In that case, a network failure has
            // no cached page already shown.
            if (!forceRefresh && cacheKey != null) {
                String cachedRaw = client.getCached(cacheKey);
                if (cachedRaw != null) {
                    try {
                        // Cache parsing is all-or-nothing. A missing listKey array or total
                        // throws, nothing is posted and cachedShown stays false.
                        JSONObject cached = V2PreviewActivity.parseAssetData(cachedRaw, listKey);
                        JSONArray cachedAssets = cached.getJSONArray(listKey);
                        JSONArray rows = V2PreviewActivity.parseAssetList(cached, listKey, showDetails);
                        int cachedTotal = cached.getInt("total");

                        activity.runOnUiThread(new ModelRefreshTask(activity, contentLayout, listLayout, pageCursor, request, accessToken, showDetails, pageSize, rows, cachedAssets, cachedTotal, 0));
                        // Set after posting. Posting only queues the task, so the flag means a
                        // cached page was handed over, not that it was drawn.
                        cachedShown.set(true);
                    } catch (Exception e) {
                        // cache parse failed, fall through to network
                    }
                }
            }

            // Throws NullPointerException if apiClient is null, before any request. The request
            // itself goes through the static ApiClient.get.
            activity.apiClient.getClass();
            ApiResponse result = ApiClient.get(path, accessToken);
            if (!result.isSuccessStatus()) {
                throw new IllegalStateException("资产读取失败");
            }
            String body = result.body;
            // The raw body is cached before it is parsed, so a body that then fails to parse is
            // still stored. The next load will try it from the cache and fall through to the
            // network.
            if (cacheKey != null) {
                client.putCached(cacheKey, body);
            }

            JSONObject data = V2PreviewActivity.parseAssetData(body, listKey);
            JSONArray assets = data.getJSONArray(listKey);
            int total = data.getInt("total");
            JSONArray rows = V2PreviewActivity.parseAssetList(data, listKey, showDetails);

            activity.runOnUiThread(new ModelRefreshTask(activity, contentLayout, listLayout, pageCursor, request, accessToken, showDetails, pageSize, rows, assets, total, 1));
        } catch (Exception e) {
            // Every failure on the network path ends here, parsing included. cachedShown tells
            // whether cached content was already shown.
            activity.runOnUiThread(new AccountActionTask(activity, listLayout, pageCursor, accessToken, request, showDetails, cachedShown, contentLayout));
        }
    }
}
