/*
 * Immutable pair of inclusive row bounds; the second constructor copies another range's values.
 */
package layout;

/**
 * An inclusive range of row numbers, low to high.
 */
public final class Range {
    public final int low;
    public final int high;

    public Range(int low, int high) {
        this.low = low;
        this.high = high;
    }

    public Range(Range other) {
        this(other.low, other.high);
    }
}
