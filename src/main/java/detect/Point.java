/*
 * Immutable pair of image coordinates; DetectResult extends it with a module size.
 */
package detect;

/**
 * A point in image coordinates, e.g. the centre of a finder pattern.
 */
public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
