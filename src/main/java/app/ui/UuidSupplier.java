/*
 * Supplies a new random UUID string on every get call.
 */
package app.ui;

import java.util.UUID;
import java.util.function.Supplier;

public final class UuidSupplier implements Supplier<String> {
    @Override
    public String get() {
        return UUID.randomUUID().toString();
    }
}
