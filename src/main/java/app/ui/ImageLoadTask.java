/*
 * Loads a preview image and, when loading fails, shows a retry button in its frame. A mode 0 task
 * reads the bitmap and posts a PreviewTask to the UI thread. If reading or posting throws, it
 * posts a mode 1 copy of itself carrying the same activity, views, token, url and name. The mode 1
 * run draws the button only while the activity is alive, the container is still the current page,
 * the frame is attached and the login token has not changed.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.core.ActionClickListener2;
import app.core.PreviewTask;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class ImageLoadTask implements Runnable {
    // mode 0：后台加载图片；mode 1：加载失败时在界面上显示重试按钮
    public final int mode;
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final FrameLayout frame;
    public final String url;
    public final String name;
    public final String token;

    /**
     * Both constructors take the same parameter types in different orders, and that order alone
     * selects the mode. This one builds the mode 1 task, with token before url.
     */
    public ImageLoadTask(V2PreviewActivity activity, LinearLayout container, FrameLayout frame, String token, String url, String name) {
        this.mode = 1;
        this.activity = activity;
        this.container = container;
        this.frame = frame;
        this.token = token;
        this.url = url;
        this.name = name;
    }

    /**
     * Builds the mode 0 task, which reads the bitmap; url, name and token come first here.
     */
    public ImageLoadTask(V2PreviewActivity activity, String url, String name, String token, LinearLayout container, FrameLayout frame) {
        this.mode = 0;
        this.activity = activity;
        this.url = url;
        this.name = name;
        this.token = token;
        this.container = container;
        this.frame = frame;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                try {
                    // Any Exception from the bitmap read or from runOnUiThread sends control to
                    // the retry branch instead of the preview.
                    Bitmap bitmap = activity.loadAssetBitmap(url, name, token);
                    activity.runOnUiThread(new PreviewTask(activity, container, frame, token, bitmap));
                } catch (Exception e) {
                    activity.runOnUiThread(new ImageLoadTask(activity, container, frame, token, url, name));
                }
                return;
            default:
                // The retry is skipped once the activity is finishing or destroyed, or once
                // contentLayout has been replaced so this container no longer belongs to the shown
                // page.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.contentLayout == container) {
                    // A frame that is no longer attached to the window is not shown, so nothing is
                    // drawn into it.
                    if (frame.isAttachedToWindow()) {
                        String storedToken = activity.prefs.getString("accessToken", "");
                        // 仅在登录令牌未变化时显示重试
                        if (token.equals(storedToken)) {
                            // The frame is cleared first, so the retry button becomes its only
                            // child.
                            frame.removeAllViews();
                            frame.setContentDescription("\u8d44\u4ea7\u56fe\u7247\u8bfb\u53d6\u5931\u8d25");
                            View view = UiStyles.createSecondaryButton(activity,
                                    "\u56fe\u7247\u6682\u4e0d\u53ef\u7528\uff0c\u70b9\u51fb\u91cd\u8bd5");
                            // The button's listener gets the same url and name with action code 8.
                            view.setOnClickListener(new ActionClickListener2(activity, frame, url, name, 8));
                            // Width -1 is MATCH_PARENT, the height is 48dp converted to pixels,
                            // and gravity 17 is Gravity.CENTER.
                            frame.addView(view, new FrameLayout.LayoutParams(-1, UiStyles.dpToPx(activity, 48.0F), 17));
                        }
                    }
                }
                return;
        }
    }
}
