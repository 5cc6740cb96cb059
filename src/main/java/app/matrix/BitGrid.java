/*
 * Square module grid built on the fillable bit grid, with flip to toggle one module in place;
 * flipping the same module twice restores it.
 */
package app.matrix;

/**
 * A square grid of QR code modules, one bit per module.
 */
public class BitGrid extends app.grid.BitGrid {
    /** Modules per side: 21 for version 1, 4 more per version. */
    public final int size;

    public BitGrid(int size) {
        super(size, size);
        this.size = size;
    }

    /** Inverts the module at column x, row y. */
    public void flip(int x, int y) {
        rows[y][x] = !rows[y][x];
    }
}
