/*
 * Immutable holder of six strings set once in the constructor; none is checked, so any of them may
 * be null.
 */
package app.ui;

public final class TextFields {
    public final String title;
    public final String url;
    public final String code;
    public final String key;
    public final String label;
    public final String note;

    public TextFields(String title, String url, String code, String key, String label, String note) {
        this.title = title;
        this.url = url;
        this.code = code;
        this.key = key;
        this.label = label;
        this.note = note;
    }
}
