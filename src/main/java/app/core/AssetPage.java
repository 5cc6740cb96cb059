package app.core;

import java.util.ArrayList;

public final class AssetPage {
    public final String cursor;
    public final String title;
    public final String kind;
    public final int total;
    public final ArrayList items;
    public final ArrayList tags;
    public final ArrayList badges;
    public final int limit;
    public final int offset;
    public final int pageCount;

    /**
     * Paging values are clamped: limit is at least 1, and offset and pageCount at least 0. A limit
     * of 0 or -5 becomes 1. The lists are stored as given.
     */
    public AssetPage(String str, String str2, String str3, int i, ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3, int i2, int i3, int i4) {
        this.cursor = str;
        this.title = str2;
        this.kind = str3;
        this.total = i;
        this.items = arrayList;
        this.tags = arrayList2;
        this.badges = arrayList3;
        this.limit = Math.max(1, i2);
        this.offset = Math.max(0, i3);
        this.pageCount = Math.max(0, i4);
    }
}
