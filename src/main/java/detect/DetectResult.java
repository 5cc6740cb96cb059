/*
 * Adds the module size measured at a pattern centre to a Point, so candidates can be compared and
 * averaged by size.
 */
package detect;

/**
 * The centre of a found alignment pattern and the module size measured there.
 */
public final class DetectResult extends Point {
    public final float moduleSize;

    public DetectResult(float x, float y, float moduleSize) {
        super(x, y);
        this.moduleSize = moduleSize;
    }
}
