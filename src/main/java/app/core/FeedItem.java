package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class FeedItem {
    public final long createdAt;
    public final String id;
    public final String name;
    public final String key;
    public final String value;
    public final int rank;
    public final List tags;
    public final boolean enabled;

    /**
     * value is lower-cased with Locale.ROOT, so the result does not depend on the device locale. A
     * null key or value throws NullPointerException.
     */
    public FeedItem(long createdAt, String id, String name, String key, String value, int rank, ArrayList tags, boolean enabled) {
        this.createdAt = createdAt;
        this.id = id;
        this.name = name;
        Locale locale = Locale.ROOT;
        this.key = key.toLowerCase(locale);
        this.value = value.toLowerCase(locale);
        this.rank = rank;
        // The list is a read-only view, so later changes to the passed list still show through.
        this.tags = Collections.unmodifiableList(tags);
        this.enabled = enabled;
    }
}
