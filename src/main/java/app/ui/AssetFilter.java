package app.ui;

/**
 * Marks one asset search. Each new query gets a fresh instance in V2PreviewActivity.assetFilter,
 * so work begun for an earlier query can be told apart by identity.
 */
public final class AssetFilter {
}
