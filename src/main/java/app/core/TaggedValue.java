/*
 * Pairs an int tag with a payload. The Point constructors wrap their points in a Point[], so the
 * runtime type of value depends on which constructor was used.
 */
package app.core;

import app.ui.Point;

public final class TaggedValue {
    public final int tag;
    public final Object value;

    public TaggedValue(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public TaggedValue(int tag, Point point) {
        this.tag = tag;
        this.value = new Point[]{point};
    }

    /**
     * Two-point values always get tag 62.
     */
    public TaggedValue(Point start, Point end) {
        this.tag = 62;
        this.value = new Point[]{start, end};
    }
}
