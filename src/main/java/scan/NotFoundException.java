/*
 * Hands out one shared exception through instance(). The private constructor passes false for
 * suppression and for a writable stack trace, so no trace is ever recorded.
 */
package scan;

/**
 * Thrown when no code can be found in the image. Carries no stack trace, since it is thrown on
 * every frame without a code, so one shared instance serves all throws.
 */
public final class NotFoundException extends Exception {
    private static final NotFoundException INSTANCE = new NotFoundException();

    private NotFoundException() {
        super(null, null, false, false);
    }

    public static NotFoundException instance() {
        return INSTANCE;
    }
}
