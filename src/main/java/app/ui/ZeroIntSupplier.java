/*
 * IntSupplier that always returns 0.
 */
package app.ui;

import java.util.function.IntSupplier;

public final class ZeroIntSupplier implements IntSupplier {
    @Override
    public final int getAsInt() {
        return 0;
    }
}
