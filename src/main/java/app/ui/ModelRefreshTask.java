/*
 * Hands one fetched page of assets to V2PreviewActivity.mergeAssetPage, forwarding all of its
 * captured arguments unchanged. The two modes differ only in the final boolean passed to
 * mergeAssetPage: false for mode 0 and true for any other mode.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONArray;

public final class ModelRefreshTask implements Runnable {

    public final JSONArray rows;

    public final Point request;

    public final V2PreviewActivity activity;

    public final int total;

    public final String token;

    public final LinearLayout container;

    public final LinearLayout listLayout;

    public final int count;

    public final boolean showDetails;

    public final PageCursor cursor;

    public final JSONArray rawAssets;

    public final int mode;

    public ModelRefreshTask(V2PreviewActivity activity, LinearLayout container, LinearLayout listLayout, PageCursor cursor, Point request, String token, boolean showDetails, int count, JSONArray rows, JSONArray rawAssets, int total, int mode) {
        
        this.mode = mode;
        this.activity = activity;
        this.container = container;
        this.listLayout = listLayout;
        this.cursor = cursor;
        this.request = request;
        this.token = token;
        this.showDetails = showDetails;
        this.count = count;
        this.rows = rows;
        this.rawAssets = rawAssets;
        this.total = total;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Only the length of rawAssets is passed on, not its contents.
                activity.mergeAssetPage(container, listLayout, cursor, request, token, showDetails, count, rows, rawAssets.length(), total, false);
                return;
            }
            default: {
                // Any mode other than 0 takes this branch and passes true as the final argument.
                activity.mergeAssetPage(container, listLayout, cursor, request, token, showDetails, count, rows, rawAssets.length(), total, true);
            }
        }
    }
}
