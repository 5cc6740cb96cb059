/*
 * Watches layout passes and forwards a size reading to sizeConsumer only when it changes, so work
 * on the sizes does not repeat on every pass. lastSizes is a one-slot holder shared with whoever
 * created the listener, and it holds the last reading passed on.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class PreviewLayoutListener2 implements ViewTreeObserver.OnGlobalLayoutListener {
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final int[][] lastSizes;
    public final Consumer<int[]> sizeConsumer;
    public final Supplier<int[]> sizeSupplier;
    public final View watched;

    public PreviewLayoutListener2(V2PreviewActivity activity, LinearLayout container, View watched, Supplier<int[]> sizeSupplier, int[][] lastSizes, Consumer<int[]> sizeConsumer) {
        this.activity = activity;
        this.container = container;
        this.watched = watched;
        this.sizeSupplier = sizeSupplier;
        this.lastSizes = lastSizes;
        this.sizeConsumer = sizeConsumer;
    }

    @Override
    public final void onGlobalLayout() {
        int[] sizes;
        // The reading is skipped once the page has been rebuilt with another container, the
        // watched view is detached or the activity is going away. The supplier is only asked after
        // those checks, and a null reading is ignored.
        if (activity.contentLayout == this.container && this.watched.isAttachedToWindow() && !activity.isFinishing() && !activity.isDestroyed() && (sizes = this.sizeSupplier.get()) != null) {
            // Arrays.equals compares contents, so a fresh array with the same numbers is not
            // forwarded. If the slot starts null, the first non-null reading always differs and
            // goes through.
            if (!Arrays.equals(lastSizes[0], sizes)) {
                lastSizes[0] = sizes;
                this.sizeConsumer.accept(sizes);
            }
        }
    }
}
