package app.ui;

import android.widget.LinearLayout;

import app.core.ApiResponse;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one asset page. When allowed, it shows cached data first, then still fetches from the
 * network and refreshes the list a second time.
 */
public final class PreviewLoadTask2 implements Runnable {
    public final V2PreviewActivity activity;
    public final boolean forceRefresh;
    public final String assetId;
    public final String userId;
    public final boolean showDetails;
    public final LinearLayout contentLayout;
    public final LinearLayout listLayout;
    public final PageCursor loadingView;
    public final Point pageState;
    public final String cursor;
    public final int pageSize;
    public final String token;

    public PreviewLoadTask2(V2PreviewActivity activity, boolean forceRefresh, String assetId, String userId, boolean showDetails, LinearLayout contentLayout, LinearLayout listLayout, PageCursor loadingView, Point pageState, String cursor, int pageSize, String token) {
        this.activity = activity;
        this.forceRefresh = forceRefresh;
        this.assetId = assetId;
        this.userId = userId;
        this.showDetails = showDetails;
        this.contentLayout = contentLayout;
        this.listLayout = listLayout;
        this.loadingView = loadingView;
        this.pageState = pageState;
        this.cursor = cursor;
        this.pageSize = pageSize;
        this.token = token;
    }

    @Override
    public final void run() {
        // Set to true once cached data has been handed to the UI. The failure task receives it.
        AtomicBoolean onFailure = new AtomicBoolean(false);

        PartnerClient client = activity.refresher;

        try {
            // forceRefresh or a null assetId skips the cache. In that case, a network failure has
            // no cached page already shown.
            if (!forceRefresh && assetId != null) {
                String cachedRaw = client.getCached(assetId);
                if (cachedRaw != null) {
                    try {
                        JSONObject cached = V2PreviewActivity.parseAssetData(cachedRaw, userId);
                        JSONArray cachedAssets = cached.getJSONArray(userId);
                        JSONArray codeLevel = V2PreviewActivity.parseAssetList(cached, userId, showDetails);
                        int cachedTotal = cached.getInt("total");

                        activity.runOnUiThread(new ModelRefreshTask(activity, contentLayout, listLayout, loadingView, pageState, cursor, showDetails, pageSize, codeLevel, cachedAssets, cachedTotal, 0));
                        onFailure.set(true);
                    } catch (Exception e) {
                        // cache parse failed, fall through to network
                    }
                }
            }

            activity.apiClient.getClass();
            // Runs even after a cache hit.
            ApiResponse result = ApiClient.get(token, cursor);
            if (!result.isSuccessStatus()) {
                throw new IllegalStateException("资产读取失败");
            }
            String body = result.body;
            // The raw body is cached before it is parsed. A body that then fails to parse is still
            // stored, and the next cached read fails and is ignored.
            if (assetId != null) {
                client.putCached(assetId, body);
            }

            JSONObject data = V2PreviewActivity.parseAssetData(body, userId);
            JSONArray assets = data.getJSONArray(userId);
            int total = data.getInt("total");
            JSONArray codeLevel = V2PreviewActivity.parseAssetList(data, userId, showDetails);

            activity.runOnUiThread(new ModelRefreshTask(activity, contentLayout, listLayout, loadingView, pageState, cursor, showDetails, pageSize, codeLevel, assets, total, 1));
        } catch (Exception e) {
            // Every failure on the network path ends here, parsing included. onFailure tells
            // whether cached content was already shown.
            activity.runOnUiThread(new AccountActionTask(activity, listLayout, loadingView, cursor, pageState, showDetails, onFailure, contentLayout));
        }
    }
}
