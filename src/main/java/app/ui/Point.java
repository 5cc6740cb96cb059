/*
 * Mutable integer pair whose fixed mode only changes how toString prints it; the no-argument form
 * leaves x and y at 0 with mode 3.
 */
package app.ui;

public final class Point {
    public int x;
    public int y;
    public final int mode;

    public Point(int x, int y, int mode) {
        this.mode = mode;
        this.x = x;
        this.y = y;
    }

    public Point() {
        this.mode = 3;
    }

    public android.graphics.Point toPoint() {
        return new android.graphics.Point(this.x, this.y);
    }

    @Override
    public String toString() {
        switch (this.mode) {
            case 1: {
                return "<" + this.x + " " + this.y + ">";
            }
        }
        return super.toString();
    }

}
