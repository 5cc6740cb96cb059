/*
 * Immutable record of a draft's key, user id, animal, period and timestamp, with every field final
 * and set once by the constructor.
 */
package app.ui;

public final class DraftRecord {
    public final String key;
    public final String userId;
    public final String animal;
    public final String period;
    public final long timestamp;

    public DraftRecord(String key, String userId, String animal, String period, long timestamp) {
        this.key = key;
        this.userId = userId;
        this.animal = animal;
        this.period = period;
        this.timestamp = timestamp;
    }
}
