package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.core.ActionClickListener2;
import app.core.PreviewTask;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Mode 0 runs in the background and hands the result to the UI thread; mode 1 runs on the UI
 * thread.
 */
public final class ImageLoadTask implements Runnable {
    // mode 0：后台加载图片；mode 1：加载失败时在界面上显示重试按钮
    public final int mode;
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final FrameLayout frame;
    public final String assetId;
    public final String fileName;
    public final String cacheKey;

    public ImageLoadTask(V2PreviewActivity activity, LinearLayout container, FrameLayout frame, String assetId, String fileName, String cacheKey) {
        this.mode = 1;
        this.activity = activity;
        this.container = container;
        this.frame = frame;
        this.assetId = assetId;
        this.fileName = fileName;
        this.cacheKey = cacheKey;
    }

    public ImageLoadTask(V2PreviewActivity activity, String assetId, String fileName, String cacheKey, LinearLayout container, FrameLayout frame) {
        this.mode = 0;
        this.activity = activity;
        this.assetId = assetId;
        this.fileName = fileName;
        this.cacheKey = cacheKey;
        this.container = container;
        this.frame = frame;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                try {
                    Bitmap bitmap = activity.loadAssetBitmap(assetId, fileName, cacheKey);
                    activity.runOnUiThread(new PreviewTask(activity, container, frame, cacheKey, bitmap));
                } catch (Exception e) {
                    // Any loading exception, not only I/O, leads to the retry UI on the UI thread.
                    activity.runOnUiThread(new ImageLoadTask(activity, container, frame, cacheKey, assetId, fileName));
                }
                return;
            default:
                // The retry button is added only while the activity is alive, the same page is
                // showing and the frame is still attached; otherwise the failure is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.contentLayout == container) {
                    if (frame.isAttachedToWindow()) {
                        String token = activity.prefs.getString("accessToken", "");
                        // 仅在登录令牌未变化时显示重试
                        if (assetId.equals(token)) {
                            frame.removeAllViews();
                            frame.setContentDescription("\u8d44\u4ea7\u56fe\u7247\u8bfb\u53d6\u5931\u8d25");
                            View view = UiStyles.createSecondaryButton(activity,
                                    "\u56fe\u7247\u6682\u4e0d\u53ef\u7528\uff0c\u70b9\u51fb\u91cd\u8bd5");
                            view.setOnClickListener(new ActionClickListener2(activity, frame, fileName, cacheKey, 8));
                            // The button fills the width at a fixed 48dp height and is centred in
                            // the frame.
                            frame.addView(view, new FrameLayout.LayoutParams(-1, UiStyles.dpToPx(activity, 48.0F), 17));
                        }
                    }
                }
                return;
        }
    }
}
