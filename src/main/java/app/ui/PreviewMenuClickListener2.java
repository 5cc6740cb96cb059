/*
 * Dispatches a menu tap on the preview activity by a fixed index. Indexes 0 to 3 navigate to named
 * pages, 4 calls handleMenuAction and 5 logs out. Any other index clears the inspiration filters
 * and opens the inspiration page.
 */
package app.ui;

import android.view.View;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewMenuClickListener2 implements View.OnClickListener {
    public final int index;
    public final V2PreviewActivity activity;

    public PreviewMenuClickListener2(V2PreviewActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 0:
                activity.navigateTo("coin_wallet");
                return;
            case 1:
                activity.navigateTo("download_history");
                return;
            case 2:
                activity.navigateTo("knowledge_import");
                return;
            case 3:
                activity.navigateTo("note_input");
                return;
            case 4:
                activity.handleMenuAction();
                return;
            case 5:
                // 退出登录：清除令牌并回到登录页
                activity.resetState();
                // apply writes to storage in the background, but the in-memory preferences change
                // at once, so later reads in this process already see no tokens.
                activity.prefs.edit().remove("accessToken").remove("refreshToken").apply();
                activity.currentPage = "login";
                activity.rebuildPage();
                return;
            default:
                // The category is set to the all-items value and the query is emptied before
                // navigating, so the inspiration page opens unfiltered.
                activity.categoryFilter = "全部";
                activity.inspirationQuery = "";
                activity.navigateTo("inspiration");
                return;
        }
    }
}
