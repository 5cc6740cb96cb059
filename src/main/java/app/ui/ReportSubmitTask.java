/*
 * Runs a single ApiClient request and, on a success status, caches the raw body; nothing is posted
 * back to the UI.
 */
package app.ui;

import app.core.ApiResponse;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Both kinds send path and params and pass a successful body to the responseCache under target.
 */
public final class ReportSubmitTask implements Runnable {
    public final int kind;
    public final V2PreviewActivity activity;
    public final String path;
    public final String params;
    public final String target;

    public ReportSubmitTask(V2PreviewActivity activity, String path, String params, String target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.path = path;
        this.params = params;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                try {
                    ApiResponse response = ApiClient.request(path, params);
                    // A non-success status or any thrown exception leaves the cache as it was and
                    // reports nothing to the caller.
                    if (response.isSuccessStatus()) {
                        activity.responseCache.putCached(target, response.body);
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            default: {
                try {
                    // Identical to kind 0, so either kind value produces the same request and
                    // caching.
                    ApiResponse response = ApiClient.request(path, params);
                    if (response.isSuccessStatus()) {
                        activity.responseCache.putCached(target, response.body);
                    }
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }
}
