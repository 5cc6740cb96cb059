/*
 * Immutable pair of left and right values for one row of a table.
 */
package layout;

/**
 * One entry of a row table: the left and right values read for that row.
 */
public final class Slot {
    public final int left;
    public final int right;

    public Slot(int left, int right) {
        this.left = left;
        this.right = right;
    }
}
