/*
 * Adds writing to the inherited grid: set turns on one cell of the inherited row array, indexed
 * row first.
 */
package app.grid;

/**
 * A bit grid that can be filled, as the result of sampling an image.
 */
public class BitGrid extends grid.BitGrid {
    public BitGrid(int width, int height) {
        super(width, height);
    }

    /** Marks the pixel at column x, row y as black. */
    public void set(int x, int y) {
        rows[y][x] = true;
    }
}
