/*
 * Stores a binary image as a row-major boolean array, so get(x, y) reads rows[y][x]. Every pixel
 * starts white (false) until rows is written.
 */
package grid;

/**
 * A black-and-white image: get(x, y) is true for a black pixel. x is the column and y the row.
 */
public class BitGrid {
    public final int width;
    public final int height;
    /** One row per y; a coordinate outside the grid throws ArrayIndexOutOfBoundsException. */
    public final boolean[][] rows;

    public BitGrid(int width, int height) {
        this.width = width;
        this.height = height;
        this.rows = new boolean[height][width];
    }

    public boolean get(int x, int y) {
        return rows[y][x];
    }
}
