/*
 * Mutable holder of touch-gesture bookkeeping for a single view. Only the view is fixed at
 * construction; every other field keeps its Java default until set.
 */
package app.ui;

import android.view.View;

public final class GestureState {
    public final View view;
    public int activePointerId;
    public int pointerCount;
    public int[] startXs;
    public int[] startYs;
    public float startDistance;
    public float scaleFactor;
    public float pivotX;
    public boolean dragging;
    public int pointerIndex;

    /**
     * @param view The target view
     */
    public GestureState(View view) {
        this.view = view;
    }
}
