/*
 * An immutable value carrying the vertical positions and heights from one layout pass to the code
 * that applies them. Every field is fixed at construction.
 */
package app.ui;

/**
 * Positions computed by PreviewLayoutListener for one measured width, in px. When valid is false
 * only totalHeight is meaningful and nothing is moved.
 */
public final class PreviewMetrics {
    public final boolean valid;
    public final int titleTop;
    public final int subtitleTop;
    public final int priceTop;
    public final int bottomTop;
    public final int bottomHeight;
    public final int footerTop;
    public final int footerHeight;
    public final int totalHeight;

    /**
     * The nine arguments follow the field order from top to bottom. The ints are positional and
     * have no names at the call site, so a caller must match them by position.
     */
    public PreviewMetrics(boolean valid, int titleTop, int subtitleTop, int priceTop, int bottomTop, int bottomHeight, int footerTop, int footerHeight, int totalHeight) {
        this.valid = valid;
        this.titleTop = titleTop;
        this.subtitleTop = subtitleTop;
        this.priceTop = priceTop;
        this.bottomTop = bottomTop;
        this.bottomHeight = bottomHeight;
        this.footerTop = footerTop;
        this.footerHeight = footerHeight;
        this.totalHeight = totalHeight;
    }
}
