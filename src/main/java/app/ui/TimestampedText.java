/*
 * Immutable pairing of a text value with a long timestamp.
 */
package app.ui;

public final class TimestampedText {
    public final String text;
    public final long timestamp;

    public TimestampedText(long timestamp, String text) {
        this.text = text;
        this.timestamp = timestamp;
    }
}
