/*
 * An immutable pair of float coordinates, set once in the constructor.
 */
package barcode;

/**
 * A point in image coordinates.
 */
public final class Point2 {
    public final float x;
    public final float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
