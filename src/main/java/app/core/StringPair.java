/*
 * An immutable title and content pair; SpinnerSelectionListener reads these pairs from the
 * activity's items to fill its inputs.
 */
package app.core;

public final record StringPair(String title, String content) {
    public StringPair(final String title, final String content) {
        this.title = title;
        this.content = content;
    }
}
