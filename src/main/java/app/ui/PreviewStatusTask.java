/*
 * Applies one fixed UI update to a container on the preview activity, chosen by action. Actions 0,
 * 2 and 4 replace the container's contents with a retry button, and 1 replaces them with a gray
 * note. Action 3 scrolls the enclosing ScrollView to the top on the register page, and 5 ends a
 * pending download-account confirmation. Any other action hands the container to renderContainer.
 */
package app.ui;

import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewStatusTask implements Runnable {
    // 按 action 在预览页的容器上执行对应的界面更新
    public final int action;
    public final V2PreviewActivity activity;
    public final LinearLayout container;

    public PreviewStatusTask(V2PreviewActivity activity, LinearLayout container, int action) {
        this.action = action;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                container.removeAllViews();
                View view = UiStyles.createSecondaryButton(activity, "\u660e\u7ec6\u8bfb\u53d6\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5");
                // Action 0's button uses NavigationClickListener with code 1. The buttons of
                // actions 2 and 4 use ContainerRetryClickListener on this container, with codes 1
                // and 2.
                view.setOnClickListener(new NavigationClickListener(activity, 1));
                // The button is 48 high here and in action 4, but 44 in action 2.
                container.addView(view, UiStyles.createFullWidthParams(activity, 48));
                return;
            }
            case 1:
                container.removeAllViews();
                container.addView(UiStyles.createTextView(activity,
                        "\u63a8\u8350\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u53ef\u8f93\u5165\u5173\u952e\u8bcd\u751f\u6210\u9009\u9898",
                        13.0F, UiStyles.colorGray, false), activity.createMarginParams(0, 18, 0, 18));
                return;
            case 2: {
                container.removeAllViews();
                View view = UiStyles.createSecondaryButton(activity, "\u91cd\u65b0\u8bfb\u53d6\u53cd\u9988");
                view.setOnClickListener(new ContainerRetryClickListener(activity, container, 1));
                container.addView(view, UiStyles.createFullWidthParams(activity, 44));
                return;
            }
            case 3:
                // 注册页：把外层 ScrollView 滚回顶部
                if (container.isAttachedToWindow() && "register".equals(activity.currentPage)) {
                    // The walk stops at the first ScrollView above the container, which is the
                    // nearest one, so ScrollViews further out are left where they are. If there is
                    // none, the loop ends without scrolling.
                    for (ViewParent parent = container.getParent(); parent != null; parent = parent.getParent()) {
                        if (parent instanceof ScrollView) {
                            ((ScrollView) parent).scrollTo(0, 0);
                            return;
                        }
                    }
                }
                return;
            case 4: {
                container.removeAllViews();
                View view = UiStyles.createSecondaryButton(activity, "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\uff0c\u70b9\u51fb\u91cd\u8bd5");
                view.setOnClickListener(new ContainerRetryClickListener(activity, container, 2));
                container.addView(view, UiStyles.createFullWidthParams(activity, 48));
                return;
            }
            case 5:
                // The flag is cleared even when the page has changed.
                activity.confirmingDownloadAccount = false;
                // The message appears only while this container is still the current page's
                // content.
                if (activity.contentLayout == container) {
                    activity.showMessage("\u4e0b\u8f7d\u8d26\u53f7\u6682\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u8bd5");
                }
                return;
            default:
                activity.renderContainer(container);
                return;
        }
    }
}
