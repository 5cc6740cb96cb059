/*
 * Unboxes an Integer to an int wherever a ToIntFunction is required.
 */
package app.ui;

import java.util.function.ToIntFunction;

public final class UnboxToInt implements ToIntFunction<Integer> {
    public UnboxToInt() {
    }

    @Override
    public final int applyAsInt(Integer value) {
        return value;
    }
}
