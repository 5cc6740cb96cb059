/*
 * Creates the one GF(256) field object used across the QR reader; the private constructor prevents
 * instances.
 */
package config;

import ecc.GfField;

/**
 * Shared field settings of the QR code reader.
 */
public final class AppConfig {
    /** QR code field GF(256): primitive polynomial x^8+x^4+x^3+x^2+1, generator base 0. */
    public static final GfField galoisField = new GfField(0x011D, 256, 0);

    private AppConfig() {
    }
}
