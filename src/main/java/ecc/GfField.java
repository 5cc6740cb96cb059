/*
 * Extends the table-based field with its size, a generator base and a field-based constant, and
 * computes inverses from the inherited tables.
 */
package ecc;

import app.ui.PartnerClient;

/**
 * A GF(2^n) field for Reed-Solomon decoding: adds the field size, the generator base (the first
 * power of the generator that is a root of the code's generator polynomial), the one polynomial
 * and inverses.
 */
public class GfField extends galois.GfField {
    public final int size;
    public final int generatorBase;
    /** The constant polynomial 1 over this field. */
    public final PartnerClient one;

    public GfField(int primitive, int size, int generatorBase) {
        super(primitive, size);
        this.size = size;
        this.generatorBase = generatorBase;
        this.one = new PartnerClient(this, new int[]{1});
    }

    /** Multiplicative inverse; 0 has none. */
    public int inverse(int a) {
        if (a == 0) {
            throw new ArithmeticException();
        }
        // The inverse is g^(size - 1 - log a). For a = 1 with size 256, log is 0, so the result is
        // expTable[255], which the base constructor fills with 1.
        return expTable[size - 1 - logTable[a]];
    }
}
