/*
 * Supplies the stored text only while the preview activity reports the given layout, timestamp and
 * text as its current render. Once isCurrentRender returns false, get returns null, and each call
 * checks again, so the answer can change between calls.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Supplier;

public final class ResultSupplier implements Supplier<String> {
    public final int kind;
    public final V2PreviewActivity activity;
    public final LinearLayout layout;
    public final long timestamp;
    public final String text;

    public ResultSupplier(V2PreviewActivity activity, LinearLayout layout, long timestamp, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
        this.timestamp = timestamp;
        this.text = text;
    }

    @Override
    public String get() {
        return switch (kind) {
            case 0 -> activity.isCurrentRender(layout, timestamp, text) ? text : null;
            default -> activity.isCurrentRender(layout, timestamp, text) ? text : null;
        };
    }
}
