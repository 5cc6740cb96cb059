/*
 * Scales several fixed reference widths to the measured container width. Each result is rounded to
 * a non-negative int once, in the constructor. Text size and spacing scale with the
 * width-to-height ratio instead.
 */
package app.ui;

/**
 * Layout sizes derived from the container width and its width to height ratio.
 */
public final class PreviewSizeMetrics {

    public final int width;
    public final boolean positiveSize;
    public final int coverCanvasWidth;
    public final int decorationCanvasWidth;
    public final int gestureCanvasWidth;
    public final int stageWidth;
    public final int borderWidth;
    public final int offsetX;
    public final int textAreaWidth;
    public final int gapWidth;
    public final float textSize;
    public final float spacing;
    public final float minSize;
    public final double cardHeight;
    public final double cardWidth;

    public PreviewSizeMetrics(int w, int h) {
        width = Math.max(0, w);
        // A zero or negative w or h sets the ratio to 0, so the text sizes are 0. Border and gap
        // are then 0 instead of at least 1.
        positiveSize = w > 0 && h > 0;
        double ratio = positiveSize ? (double) w / h : 0.0;
        double widthValue = width;
        // At w 424, stageWidth is 112, offsetX 69 and textAreaWidth 286. At w 360, the cover width
        // is 300.
        coverCanvasWidth = AppHelpers.roundToNonNegativeInt(300.0 * widthValue / 360.0);
        decorationCanvasWidth = width;
        gestureCanvasWidth = AppHelpers.roundToNonNegativeInt(40.0 * widthValue / 360.0);
        stageWidth = Math.min(decorationCanvasWidth, AppHelpers.roundToNonNegativeInt(112.0 * widthValue / 424.0));
        borderWidth = positiveSize ? Math.max(1, AppHelpers.roundToNonNegativeInt(6.0 * widthValue / 424.0)) : 0;
        offsetX = AppHelpers.roundToNonNegativeInt(69.0 * widthValue / 424.0);
        // Capped so that the text area, starting at offsetX, never runs past the container width.
        textAreaWidth = Math.min(decorationCanvasWidth - offsetX, AppHelpers.roundToNonNegativeInt(286.0 * widthValue / 424.0));
        gapWidth = positiveSize ? Math.max(1, AppHelpers.roundToNonNegativeInt(51.0 * widthValue / 424.0)) : 0;
        textSize = (float) (52.0 * ratio);
        spacing = (float) (ratio * 20.0);
        // The minimum size is the same value as the spacing.
        minSize = spacing;
        cardHeight = 521.0 * widthValue / 424.0;
        cardWidth = widthValue * 586.5 / 424.0;
    }

}
