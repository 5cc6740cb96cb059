package app.core;

/** 带两个时间值的文本条目。 */
public final class TimedEntry {

    public final String label;

    public final String value;

    public final long firstTime;

    public final long secondTime;

    /**
     * The two times are stored as given, with no ordering or range check.
     */
    public TimedEntry(String label, String value, long firstTime, long secondTime) {
        this.label = label;
        this.value = value;
        this.firstTime = firstTime;
        this.secondTime = secondTime;
    }
}
