/*
 * Immutable holder of a timestamp with either one string or a list as its payload; callers must
 * check the payload's type to tell them apart.
 */
package app.ui;

import java.io.Serializable;
import java.util.ArrayList;

public final class LabeledValue {
    public final Serializable payload;
    public final long timestamp;

    public LabeledValue(long timestamp, String value) {
        this.payload = value;
        this.timestamp = timestamp;
    }

    public LabeledValue(long timestamp, ArrayList values) {
        this.timestamp = timestamp;
        this.payload = values;
    }
}
