/*
 * Holds two strings; matches compares both fields with equals, returns false for null, and throws
 * if this pair's own fields are null.
 */
package app.ui;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public boolean matches(StringPair other) {
        return other != null && this.first.equals(other.first) && this.second.equals(other.second);
    }
}
