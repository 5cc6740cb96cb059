/*
 * Builds non-italic typeface variants through the weight-based create overload: weight 700 for
 * bold, or a caller's weight.
 */
package app.ui;

import android.graphics.Typeface;

public abstract class TypefaceUtils {
    public static Typeface toBold(Typeface typeface) {
        return Typeface.create(typeface, 700, false);
    }

    public static Typeface withWeight(Typeface typeface, int i) {
        return Typeface.create(typeface, i, false);
    }
}
