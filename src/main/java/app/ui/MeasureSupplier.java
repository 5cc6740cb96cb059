/*
 * Returns measured sizes in pixels as an int array, with the shape set by mode. Mode 0 gives the
 * group's width and the text layout height. Mode 1 gives the group's inner width, the label's
 * drawn width and its layout height. Any other mode gives the view's width and the group's height.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.Supplier;

public final class MeasureSupplier implements Supplier {

    public final View view;
    public final ViewGroup group;
    public final int mode;

    public MeasureSupplier(View innerLayout, ViewGroup outerLayout, int supplierType) {
        mode = supplierType;
        view = innerLayout;
        group = outerLayout;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0:
            {
                TextView captionView = (TextView) view;
                // null means the text has not been laid out yet, so callers must check before
                // indexing.
                if (captionView.getLayout() == null) return null;
                return new int[]{group.getWidth(), captionView.getLayout().getHeight()};
            }
            case 1:
            {
                Button analyzeButton = (Button) view;
                if (analyzeButton.getLayout() == null) return null;
                // Padding is subtracted: width 400 with 16 on each side gives 368. The label width
                // is rounded up to whole pixels.
                return new int[]{group.getWidth() - group.getPaddingLeft() - group.getPaddingRight(),
                        (int) Math.ceil(analyzeButton.getPaint().measureText(analyzeButton.getText().toString())),
                        analyzeButton.getLayout().getHeight()};
            }
            default:
            {
                return new int[]{view.getWidth(), group.getHeight()};
            }
        }
    }
}
