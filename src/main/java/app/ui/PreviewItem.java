package app.ui;

/**
 * Immutable answer of PartnerClient.fetchGoldRecord; all fields are set once in the constructor.
 */
public final class PreviewItem {
    public final DraftRecord record;
    public final String kind;
    public final int statusCode;
    public final String errorCode;
    public final boolean acceptanceUnknown;

    public PreviewItem(int statusCode, String kind, DraftRecord record, String errorCode, boolean acceptanceUnknown) {
        this.statusCode = statusCode;
        this.kind = kind;
        this.record = record;
        this.errorCode = errorCode;
        this.acceptanceUnknown = acceptanceUnknown;
    }
}
