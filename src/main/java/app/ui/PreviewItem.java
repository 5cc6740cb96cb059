package app.ui;

/**
 * Immutable list entry; all fields are set once in the constructor.
 */
public final class PreviewItem {
    public final DraftRecord source;
    public final String title;
    public final int type;
    public final String path;
    public final boolean selected;

    public PreviewItem(int type, String title, DraftRecord source, String path, boolean selected) {
        this.type = type;
        this.title = title;
        this.source = source;
        this.path = path;
        this.selected = selected;
    }
}
