/*
 * Accepts strings longer than two UTF-16 chars; a non-String throws ClassCastException and null
 * throws NullPointerException.
 */
package app.ui;

import java.util.function.Predicate;

public final class MinLengthPredicate implements Predicate {
    @Override
    public final boolean test(Object value) {
        String text = (String) value;
        return text.length() > 2;
    }
}
