/*
 * Checked sampling error with a fixed message; instances come only from create, because the
 * constructor is private.
 */
package app.scan;

/**
 * Thrown when sampling leaves the image, so no code can be read from it.
 */
public final class NotFoundException extends Exception {
    private NotFoundException() {
        super("Sampled point outside the image");
    }

    public static NotFoundException create() {
        return new NotFoundException();
    }
}
