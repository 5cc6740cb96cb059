package app.core;

import java.util.ArrayList;

public final class AssetPage {
    public final String routeId;
    public final String model;
    public final String displayName;
    public final int coinCost;
    public final ArrayList modes;
    public final ArrayList durations;
    public final ArrayList ratios;
    public final int maxReferenceImages;
    public final int maxReferenceVideos;
    public final int maxReferenceAudios;

    /**
     * Reference limits are clamped: maxReferenceImages is at least 1, and maxReferenceVideos and maxReferenceAudios at least 0. A maxReferenceImages
     * of 0 or -5 becomes 1. The lists are stored as given.
     */
    public AssetPage(String str, String str2, String str3, int i, ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3, int i2, int i3, int i4) {
        this.routeId = str;
        this.model = str2;
        this.displayName = str3;
        this.coinCost = i;
        this.modes = arrayList;
        this.durations = arrayList2;
        this.ratios = arrayList3;
        this.maxReferenceImages = Math.max(1, i2);
        this.maxReferenceVideos = Math.max(0, i3);
        this.maxReferenceAudios = Math.max(0, i4);
    }
}
