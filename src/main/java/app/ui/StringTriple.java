/*
 * Immutable holder of three strings with no behaviour of its own.
 */
package app.ui;

public final class StringTriple {
    public final String first;
    public final String second;
    public final String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
