/*
 * Handles taps on a saved asset, with the branch chosen by the kind passed in. Kind 0 replaces the
 * content area of MainActivity with a detail page for the DraftSnippet, and kind 1 asks for delete
 * confirmation. Every other kind opens CreationStudioActivity. The detail page built for kind 0
 * wires its own delete and reuse buttons back to this class with kinds 1 and 2, so one snippet
 * carries the flow from detail view to confirmation or reuse. The snippet's type field steers the
 * studio, icon and label choices, and its text fields are tested with a local whitespace check.
 */
package app.core;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.R;

/**
 * Keeps no state beyond the three final fields set in the constructor, so the same instance gives
 * the same result on every tap of the view it is attached to.
 */
public final class AssetClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 shows the detail page, 1 the delete dialog, and any other
     * value the creation studio.
     */
    public final int kind;
    public final MainActivity activity;
    public final DraftSnippet snippet;

    public AssetClickListener(final MainActivity activity, final DraftSnippet snippet, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.snippet = snippet;
    }

    @Override
    public final void onClick(final View view) {
        switch (kind) {
            // Although it is written first, default only runs for kinds other than 0 and 1,
            // because Java tries every case label before falling back. The detail page's reuse
            // button reaches it with kind 2.
            default:
                String studioType = "note";
                // The type field picks the studio. Only image and video are recognised,
                // and every other value is handled as a note.
                if ("image".equals(snippet.type)) {
                    studioType = "image";
                }
                else if ("video".equals(snippet.type)) {
                    studioType = "video";
                }
                // For example, a snippet of type video titled T launches the studio as video with
                // T, while an empty or unknown type launches it as note.
                activity.startActivity(CreationStudioActivity.createIntent(activity, studioType, snippet.title));
                break;
            case 1:
                // The negative button has no listener, so it only dismisses the dialog. Only the
                // positive button hands the snippet to DialogActionListener with kind 0.
                new AlertDialog.Builder(activity).setTitle("\u786e\u8ba4\u5220\u9664\u8d44\u4ea7\uff1f").setMessage("\u5220\u9664\u540e\u8fd9\u6761\u8bb0\u5f55\u5c06\u4e0d\u518d\u5c55\u793a\u5728\u8d44\u4ea7\u5e93\u4e2d\u3002\u6b64\u64cd\u4f5c\u9700\u8981\u518d\u6b21\u786e\u8ba4\u3002").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u786e\u8ba4\u5220\u9664", new DialogActionListener(activity, snippet, 0)).show();
                break;
            case 0:
                String title;
                // When contentLayout is null nothing is built and the tap does nothing, falling
                // through to the outer break.
                final ViewGroup container = activity.contentLayout;
                if (container != null) {
                    // The previous screen is cleared first, so the detail page replaces what was
                    // shown instead of stacking under it.
                    container.removeAllViews();
                    final LinearLayout page = activity.createPageLayout();
                    final LinearLayout horizontalLayout = activity.createHorizontalLayout();
                    // Gravity value 16 is CENTER_VERTICAL, and 17, used below, is CENTER.
                    horizontalLayout.setGravity(16);
                    final TextView bodyText = activity.createBodyText(34, MainActivity.textColor, "\u2039");
                    bodyText.setGravity(17);
                    // The back chevron is routed to MainActivityClickListener kind 9. The dots
                    // cell on the right gets no listener.
                    bodyText.setOnClickListener(new MainActivityClickListener(activity, 9));
                    horizontalLayout.addView(bodyText, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(48)));
                    final TextView titleText = activity.createTitleText(20, "\u8d44\u4ea7\u8be6\u60c5");
                    titleText.setGravity(17);
                    // Width 0 with weight 1 lets the title take whatever width the two 42dp side
                    // cells leave.
                    horizontalLayout.addView(titleText, new LinearLayout.LayoutParams(0, activity.dp(48), 1.0f));
                    final TextView bodyText2 = activity.createBodyText(18, MainActivity.textColor, "\u2022\u2022\u2022");
                    bodyText2.setGravity(17);
                    horizontalLayout.addView(bodyText2, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(48)));
                    page.addView(horizontalLayout);
                    final FrameLayout frameLayout = new FrameLayout(activity);
                    frameLayout.setBackground(MainActivity.gradientBackground(Color.rgb(255, 236, 243), Color.rgb(235, 246, 255), activity.dp(22)));
                    int iconRes;
                    if ("video".equals(snippet.type)) {
                        iconRes = R.drawable.ic_brarolix_video;
                    }
                    else if ("image".equals(snippet.type)) {
                        iconRes = R.drawable.ic_brarolix_image;
                    }
                    else {
                        iconRes = R.drawable.ic_brarolix_pen;
                    }
                    // The icon badge is centred in a 64dp square and added for every type, so a
                    // note, or an image whose picture has not loaded, still shows a visual.
                    frameLayout.addView(activity.createIconBadge(iconRes, Color.argb(235, 255, 255, 255), MainActivity.accentColor, activity.dp(58)), new FrameLayout.LayoutParams(activity.dp(64), activity.dp(64), 17));
                    // image assets load their picture over the icon in the background
                    if ("image".equals(snippet.type) && !isBlank(snippet.url)) {
                        final ImageView imageView = new ImageView(activity);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Added after the badge, the picture draws over the icon and fills the
                        // frame once loaded. The url value is handed to the loader along with
                        // this view.
                        frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
                        activity.executor.execute(new TaskRunnable(activity, snippet.url, imageView, 4));
                    }
                    page.addView(frameLayout, activity.fixedHeightParams(activity.dp(10), 0, 350));
                    String body;
                    // A blank summary swaps in a fixed placeholder text. The same body value is
                    // later passed to the download button, so the page and the download use
                    // identical text.
                    if (isBlank(snippet.summary)) {
                        body = "\u8fd9\u6761\u8d44\u4ea7\u6682\u65e0\u6b63\u6587\uff0c\u53ef\u5237\u65b0\u8d44\u4ea7\u5217\u8868\u540e\u518d\u67e5\u770b\u3002";
                    }
                    else {
                        body = snippet.summary;
                    }
                    page.addView(activity.createTitleText(22, snippet.title), MainActivity.marginParams(0, activity.dp(18), 0));
                    final LinearLayout horizontalLayout2 = activity.createHorizontalLayout();
                    horizontalLayout2.setGravity(16);
                    String typeLabel;
                    if ("video".equals(snippet.type)) {
                        typeLabel = "\u89c6\u9891";
                    }
                    else if ("image".equals(snippet.type)) {
                        typeLabel = "\u751f\u56fe";
                    }
                    else {
                        typeLabel = "\u7b14\u8bb0";
                    }
                    horizontalLayout2.addView(activity.createPillText(Color.rgb(255, 239, 244), MainActivity.accentColor, typeLabel));
                    horizontalLayout2.addView(activity.createBodyText(11, Color.rgb(28, 172, 112), "\u25cf \u5df2\u53d1\u5e03"), MainActivity.weightedParams(activity.dp(8), 0));
                    // A blank createdAt shows a fixed label. Otherwise it is formatted by DateUtils.
                    if (isBlank(snippet.createdAt)) {
                        title = "\u521a\u521a";
                    }
                    else {
                        title = DateUtils.toShortDateTime(snippet.createdAt);
                    }
                    horizontalLayout2.addView(activity.createBodyText(10, UiStyles.textHint, title));
                    page.addView(horizontalLayout2, MainActivity.marginParams(0, activity.dp(10), 0));
                    final TextView bodyText3 = activity.createBodyText(15, Color.rgb(71, 76, 87), body);
                    bodyText3.setLineSpacing(activity.dp(5), 1.0f);
                    page.addView(bodyText3, MainActivity.marginParams(0, activity.dp(18), 0));
                    final LinearLayout horizontalLayout3 = activity.createHorizontalLayout();
                    // Download receives the resolved body through ActionClickListener6 kind 1,
                    // while delete and reuse get new instances of this class with kinds 1 and 2.
                    final View downloadButton = activity.createSecondaryButton("\u4e0b\u8f7d");
                    downloadButton.setOnClickListener(new ActionClickListener6(activity, snippet, body, 1));
                    final View deleteButton = activity.createSecondaryButton("\u5220\u9664");
                    deleteButton.setOnClickListener(new AssetClickListener(activity, snippet, 1));
                    final View reuseButton = activity.createPrimaryButton("\u518d\u6b21\u4f7f\u7528");
                    reuseButton.setOnClickListener(new AssetClickListener(activity, snippet, 2));
                    horizontalLayout3.addView(downloadButton, new LinearLayout.LayoutParams(0, activity.dp(50), 1.0f));
                    final LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(0, activity.dp(50), 1.0f);
                    deleteParams.setMargins(activity.dp(8), 0, 0, 0);
                    horizontalLayout3.addView(deleteButton, deleteParams);
                    // Weights 1, 1 and 1.2 split the row width left after the two 8dp margins.
                    // Reuse gets 1.2/3.2, or 37.5%, and download and delete get 31.25% each.
                    final LinearLayout.LayoutParams reuseParams = new LinearLayout.LayoutParams(0, activity.dp(50), 1.2f);
                    reuseParams.setMargins(activity.dp(8), 0, 0, 0);
                    horizontalLayout3.addView(reuseButton, reuseParams);
                    page.addView(horizontalLayout3, MainActivity.marginParams(0, activity.dp(20), activity.dp(30)));
                    // The page is placed in a scroll wrapper before it is added, so a long summary
                    // can scroll inside contentLayout.
                    activity.contentLayout.addView(activity.wrapInScroll(page));
                    break;
                }
                break;
        }
    }

    // True when the text holds only whitespace code points.
    private static boolean isBlank(final String text) {
        int index = 0;
        while (index < text.length()) {
            final int codePoint = text.codePointAt(index);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
            // The index advances by 2 for a supplementary character and by 1 otherwise, so
            // codePointAt always starts on a code point boundary.
            index += Character.charCount(codePoint);
        }
        // This line is also reached straight away for an empty string, which therefore counts as
        // blank.
        return true;
    }
}
