/*
 * Runs one of two follow-ups on a V2PreviewActivity once the activity still shows the same screen.
 * One path saves login tokens to preferences and opens home. The other releases a pending asset
 * page and redraws the asset list. Each path first checks for a stale task and returns without
 * doing anything if the check fails.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mode 0 comes from the second constructor and stores a login result. Mode 1 comes from the first
 * constructor and releases a pending asset page. That constructor keeps a PageCursor, Point and
 * AtomicBoolean in accessToken, refreshToken and email, and run() casts them back.
 */
public final class AccountActionTask implements Runnable {

    public final int mode;

    public final V2PreviewActivity activity;

    public final LinearLayout container;

    public final Object accessToken;

    public final String expectedToken;

    public final Object refreshToken;

    public final boolean enterFlag;

    public final Serializable email;

    public final View view;

    public AccountActionTask(V2PreviewActivity activity, LinearLayout container, PageCursor pageCursor, String expectedToken, Point pageJson, boolean enterFlag, AtomicBoolean cursorSerialNumber, LinearLayout linearLayout) {
        this.mode = 1;
        this.activity = activity;
        this.container = container;
        this.accessToken = pageCursor;
        this.expectedToken = expectedToken;
        this.refreshToken = pageJson;
        this.enterFlag = enterFlag;
        this.email = cursorSerialNumber;
        this.view = linearLayout;
        
    }

    public AccountActionTask(V2PreviewActivity activity, LinearLayout container, String expectedToken, String accessToken, String refreshToken, String email, Button button, boolean enterFlag) {
        this.mode = 0;
        this.activity = activity;
        this.container = container;
        this.expectedToken = expectedToken;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.email = email;
        this.view = button;
        this.enterFlag = enterFlag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Any mismatch drops the task: the activity is finishing or destroyed, the content
                // layout was replaced, the page is no longer "login", or the stored access token
                // no longer equals expectedToken because another write got there first.
                if (activity.isFinishing() || activity.isDestroyed() || activity.contentLayout != container || !"login".equals(activity.currentPage) || !expectedToken.equals(activity.prefs.getString("accessToken", ""))) return;
                // commit() writes synchronously and returns false if the write fails. In that case
                // the button is re-enabled with the label chosen by enterFlag, and a message lets
                // the user retry instead of leaving the form stuck.
                if (!activity.prefs.edit().putString("accessToken", (String)accessToken).putString("refreshToken", (String)refreshToken).putString("userEmail", (String)email).commit()) {
                    Button button = (Button)view;
                    button.setEnabled(true);
                    button.setText(enterFlag ? "验证码登录" : "登录");
                    activity.showMessage("登录状态未保存，请检查本机存储后重试");
                    return;
                }
                // resetState runs before navigateTo, so the home page is built from the cleared
                // state.
                activity.resetState();
                activity.navigateTo("home");
                return;
            }
            default: {
                PageCursor pageCursor = (PageCursor)accessToken;
                // Three cases skip the task: the container, cursor and token no longer match the
                // activity; the cursor is no longer pending for this request point and enterFlag;
                // or the shared AtomicBoolean is already set.
                if (!activity.isCurrentLayout(container, pageCursor, expectedToken) || !pageCursor.isPendingFor((Point)refreshToken, enterFlag) || ((AtomicBoolean)email).get()) return;
                // The page is released before rendering, so the redrawn list keeps the items
                // already loaded and shows the partial-load message.
                pageCursor.release((Point)refreshToken, enterFlag);
                activity.assetMessage = "部分资产暂时无法读取，已加载内容保留";
                activity.renderAssetList((LinearLayout)view);
            }
        }
    }
}
