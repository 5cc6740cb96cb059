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
    public AssetPage(String routeId, String model, String displayName, int coinCost, ArrayList modes, ArrayList durations, ArrayList ratios, int maxReferenceImages, int maxReferenceVideos, int maxReferenceAudios) {
        this.routeId = routeId;
        this.model = model;
        this.displayName = displayName;
        this.coinCost = coinCost;
        this.modes = modes;
        this.durations = durations;
        this.ratios = ratios;
        this.maxReferenceImages = Math.max(1, maxReferenceImages);
        this.maxReferenceVideos = Math.max(0, maxReferenceVideos);
        this.maxReferenceAudios = Math.max(0, maxReferenceAudios);
    }
}
