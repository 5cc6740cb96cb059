package app.ui;

public final class ConfigSnapshot {
    public final boolean published;
    public final DraftRecord source;
    public final String state;
    public final boolean locked;
    public final String lastMessage;
    public final boolean closed;
    public final boolean confirmed;
    public final boolean restored;

    /**
     * Copies the client's fields at construction time, so later reassignments on the client do not
     * show here. Four names differ from the client's: source, published, locked and confirmed copy
     * its receipt, busy, active and cancelled.
     */
    public ConfigSnapshot(GoldClient client) {
        this.state = client.state;
        this.lastMessage = client.lastMessage;
        this.source = client.receipt;
        this.published = client.busy;
        this.locked = client.active;
        this.closed = client.closed;
        // The server confirmed the shown record in this round (its timeout was cancelled for it).
        this.confirmed = client.cancelled;
        // A record not confirmed in this round came from the account or a recovery, so it can
        // only be checked against the account overview.
        this.restored = client.receipt != null && !client.cancelled;
    }
}
