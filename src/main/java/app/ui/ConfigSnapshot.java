package app.ui;

public final class ConfigSnapshot {
    public final boolean published;
    public final DraftRecord source;
    public final String title;
    public final boolean locked;
    public final String description;
    public final boolean hidden;

    /**
     * Copies the client's fields at construction time, so later reassignments on the client do not
     * show here. Field names differ from the client's names.
     */
    public ConfigSnapshot(GoldClient client) {
        this.title = client.state;
        this.description = client.lastMessage;
        this.source = client.receipt;
        this.published = client.running;
        this.locked = client.active;
        this.hidden = client.closed;
    }
}
