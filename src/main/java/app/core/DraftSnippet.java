/*
 * Holds one draft entry as final strings, shortening a long summary and replacing a null url when
 * it is built.
 */
package app.core;

/** 内容草稿条目；摘要超过 80 个字符时截断。 */
public final class DraftSnippet {

    public final String id;

    public final String type;

    public final String title;

    public final String summary;

    public final String createdAt;

    public final String url;

    public DraftSnippet(String id, String type, String title, String summary, String createdAt, String url) {
        this.id = id;
        this.type = type;
        this.title = title;
        // Over 80 UTF-16 units, the first 80 are kept plus "...", so a 100-char summary becomes 83
        // chars. A null summary throws NullPointerException.
        this.summary = summary.length() > 80 ? summary.substring(0, 80) + "..." : summary;
        this.createdAt = createdAt;
        // A null url is stored as "".
        this.url = url == null ? "" : url;
    }
}
