/*
 * Draws a bitmap that stretches to whatever bounds it is given and reports a rounded-rectangle
 * outline, so a view using it as background can clip to rounded corners.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class RoundedBitmapDrawable extends BitmapDrawable {

    public final V2PreviewActivity activity;

    public final int radius;

    @Override
    public final int getIntrinsicWidth() {
        // Reporting -1 for width and height means the drawable has no intrinsic size, so the view
        // sizes it instead of the bitmap's pixel dimensions.
        return -1;
    }

    @Override
    public final int getIntrinsicHeight() {
        return -1;
    }

    @Override
    public final int getMinimumHeight() {
        // A minimum size of 0 keeps the bitmap from forcing its host view to grow.
        return 0;
    }

    @Override
    public final int getMinimumWidth() {
        return 0;
    }

    public RoundedBitmapDrawable(V2PreviewActivity activity, Resources resources, Bitmap bitmap, int radius) {
        super(resources, bitmap);
        this.radius = radius;
        this.activity = activity;
    }

    @Override
    public final void getOutline(Outline outline) {
        Rect rect = this.getBounds();
        int left = rect.left;
        int top = rect.top;
        int right = rect.right;
        int bottom = rect.bottom;
        activity.getClass();
        // radius is given in dp and converted to pixels each time the outline is built, matching
        // the current bounds.
        outline.setRoundRect(left, top, right, bottom, UiStyles.dpToPx(activity, radius));
    }
}
