package app.ui;

public final class ConfigSnapshot {
    public final boolean published;
    public final DraftRecord source;
    public final String title;
    public final boolean locked;
    public final String description;
    public final boolean hidden;
    public final boolean confirmed;
    public final boolean restored;

    /**
     * Copies the client's fields at construction time, so later reassignments on the client do not
     * show here. Field names differ from the client's names.
     */
    public ConfigSnapshot(GoldClient client) {
        this.title = client.state;
        this.description = client.lastMessage;
        this.source = client.receipt;
        this.published = client.busy;
        this.locked = client.active;
        this.hidden = client.closed;
        // The server confirmed the shown record in this round (its timeout was cancelled for it).
        this.confirmed = client.cancelled;
        // A record not confirmed in this round came from the account or a recovery, so it can
        // only be checked against the account overview.
        this.restored = client.receipt != null && !client.cancelled;
    }
}
