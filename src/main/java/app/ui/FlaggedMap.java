/*
 * Pairs a boolean flag with a read-only copy of a map, so later changes to the passed map don't
 * show through.
 */
package app.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FlaggedMap {
    public final boolean enabled;
    public final Map values;

    public FlaggedMap(boolean enabled, HashMap map) {
        this.enabled = enabled;
        this.values = Collections.unmodifiableMap(new HashMap(map));
    }
}
