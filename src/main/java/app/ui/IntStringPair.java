package app.ui;

/**
 * Stores an int and String value.
 */
public final class IntStringPair {
    /**
     * Immutable int value.
     */
    public final int code;

    /**
     * Immutable String value.
     */
    public final String message;

    /**
     * Constructs an instance.
     *
     * @param code the code value
     * @param message the message text
     */
    public IntStringPair(int code, String message) {
        // Both values are stored as given; neither is checked.
        this.code = code;
        this.message = message;
    }
}
