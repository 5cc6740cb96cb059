package app.core;

/** 内容草稿条目；摘要超过 80 个字符时截断。 */
public final class DraftSnippet {

    public final String title;

    public final String url;

    public final String source;

    public final String summary;

    public final String extra;

    public final String note;

    public DraftSnippet(String title, String url, String source, String summary, String extra, String note) {
        this.title = title;
        this.url = url;
        this.source = source;
        // A summary over 80 chars is cut to 80 plus "..." (83 in all). A null summary throws.
        this.summary = summary.length() > 80 ? summary.substring(0, 80) + "..." : summary;
        this.extra = extra;
        // A null note is stored as "".
        this.note = note == null ? "" : note;
    }
}
