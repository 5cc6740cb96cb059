/*
 * Immutable holder of a boolean flag and two doubles, x and y.
 */
package app.ui;

public final class Measurement {

    public final boolean flag;

    public final double x;

    public final double y;

    public Measurement(boolean flag, double x, double y) {
        this.flag = flag;
        this.x = x;
        this.y = y;
    }
}
