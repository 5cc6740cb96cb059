/*
 * Checked format error with a fixed message; the private constructor leaves create as the only way
 * to get an instance.
 */
package app.errors;

/**
 * Thrown when a grid was found but its size, format or version information does not decode.
 */
public final class FormatException extends Exception {
    private FormatException() {
        super("Invalid QR code format");
    }

    public static FormatException create() {
        return new FormatException();
    }
}
