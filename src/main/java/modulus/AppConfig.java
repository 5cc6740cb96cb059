/*
 * Provides arithmetic modulo 929. The constructor builds power and logarithm tables from generator
 * 3, add takes a plain remainder, and multiply adds logarithms modulo 928.
 */
package modulus;

import app.ui.PartnerClient;

/**
 * Arithmetic modulo the prime 929 (the PDF417 codeword range) with 3 as generator, through power
 * and logarithm tables.
 */
public final class AppConfig {
    private static final int MODULUS = 929;
    private static final int GENERATOR = 3;

    private final int[] expTable = new int[MODULUS];
    private final int[] logTable = new int[MODULUS];
    /** The zero polynomial over this field. */
    public final PartnerClient zero;

    public AppConfig() {
        int x = 1;
        for (int i = 0; i < MODULUS; i++) {
            expTable[i] = x;
            // Each step multiplies by 3 modulo 929. The first 928 powers cover every nonzero
            // residue, and expTable[928] returns to 1.
            x = (x * GENERATOR) % MODULUS;
        }
        for (int i = 0; i < MODULUS - 1; i++) {
            logTable[expTable[i]] = i;
        }
        zero = new PartnerClient(this, new int[]{0});
    }

    public int add(int a, int b) {
        // For example, 928 + 5 = 933 gives 933 % 929 = 4.
        return (a + b) % MODULUS;
    }

    /** Product modulo 929; 0 when either is 0. */
    public int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // For example, 3 × 3: both logs are 1, so the result is expTable[2] = 9.
        return expTable[(logTable[a] + logTable[b]) % (MODULUS - 1)];
    }
}
