package app.ui;

/**
 * Immutable: every field is final and set once in the constructor.
 */
public final class DraftRecord {
    public final String key;
    public final String title;
    public final String path;
    public final String mimeType;
    public final long timestamp;

    public DraftRecord(String key, String title, String path, String mimeType, long timestamp) {
        this.key = key;
        this.title = title;
        this.path = path;
        this.mimeType = mimeType;
        this.timestamp = timestamp;
    }
}
