/*
 * Runnable that acts on V2PreviewActivity according to mode. Mode 0 shows a toast only if the
 * carried text still equals the stored access token. Mode 1 shows a toast and saves the text as
 * the avatar when it is not blank. Any other mode passes the text to startAssetStatus.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Preview task.
 */
public final class PreviewTask3 implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final String text;

    /**
     * Constructs a PreviewTask3 instance.
     *
     * @param activity the activity instance
     * @param text the text value
     * @param mode the mode value
     */
    public PreviewTask3(V2PreviewActivity activity, String text,
            int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (text.equals(activity.prefs.getString(
                        "accessToken", ""))) {
                    activity.showToast("\u6587\u4ef6\u5df2\u4fdd\u5b58\uff0c\u53ef\u5728\u6211\u7684\u4e0b\u8f7d\u8bb0\u5f55\u67e5\u770b");
                }
                break;
            case 1:
                activity.showToast("\u5934\u50cf\u5df2\u66f4\u65b0");
                int length1 = text.length();
                for (int index1 = 0; index1 < length1;
                        index1 += Character.charCount(
                                text.codePointAt(index1))) {
                    // The toast appears even for blank text; saveAvatar runs once, at the first
                    // non-whitespace code point.
                    if (!Character.isWhitespace(
                            text.codePointAt(index1))) {
                        activity.saveAvatar(text);
                        break;
                    }
                }
                break;
            default:
                activity.startAssetStatus(text);
                break;
        }
    }
}
