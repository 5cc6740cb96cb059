/*
 * Builds power and logarithm tables once in the constructor, so multiplication becomes an addition
 * of logarithms modulo size - 1. The ecc subclass reuses both tables for inverses, and the zero
 * field holds the constant built from this field.
 */
package galois;

import app.ui.PartnerClient;

/**
 * Arithmetic in GF(2^n) through power and logarithm tables built from a primitive polynomial.
 * Addition is XOR, so only multiplication needs the tables.
 */
public class GfField {
    /** expTable[i] is the generator raised to the power i. */
    public final int[] expTable;
    /** logTable[a] is the power of the generator that gives a; logTable[0] is unused. */
    public final int[] logTable;
    /** The zero polynomial over this field. */
    public final PartnerClient zero;

    /**
     * @param primitive the primitive polynomial as bits, e.g. 0x011D for x^8+x^4+x^3+x^2+1
     * @param size the number of field elements, e.g. 256
     */
    public GfField(int primitive, int size) {
        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            // Multiply by the generator (x); reduce by the primitive polynomial on overflow.
            x <<= 1;
            // With size 256, shifting 0x80 gives 0x100, which reaches size. XOR with 0x11D then
            // yields 0x1D, and the mask keeps the value inside the field.
            if (x >= size) {
                x ^= primitive;
                x &= size - 1;
            }
        }
        // The last power repeats the first, so only size - 1 logarithms are written.
        for (int i = 0; i < size - 1; i++) {
            // logTable[0] keeps its default of 0, but multiply returns before reading it.
            logTable[expTable[i]] = i;
        }
        zero = new PartnerClient(this, new int[]{0});
    }

    /** Product of two field elements; 0 when either is 0. */
    public int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // Adding logarithms wraps modulo size - 1. For example, logs 200 and 100 give index 300 %
        // 255 = 45.
        return expTable[(logTable[a] + logTable[b]) % (expTable.length - 1)];
    }
}
