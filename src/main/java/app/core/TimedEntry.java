package app.core;

/** 校验后的媒体类型、扩展名与两个大小限制。 */
public final class TimedEntry {

    public final String mimeType;

    public final String extension;

    public final long expectedSize;

    public final long maximumSize;

    /**
     * The two sizes are stored as given, with no ordering or range check.
     */
    public TimedEntry(String mimeType, String extension, long expectedSize, long maximumSize) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.expectedSize = expectedSize;
        this.maximumSize = maximumSize;
    }
}
