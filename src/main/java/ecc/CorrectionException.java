/*
 * Checked exception carrying only a message, raised when Reed-Solomon decoding fails.
 */
package ecc;

/**
 * Thrown when Reed-Solomon decoding cannot locate or correct the errors.
 */
public final class CorrectionException extends Exception {
    public CorrectionException(String message) {
        super(message);
    }
}
