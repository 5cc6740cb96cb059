/*
 * LinkedHashMap capped at 64 entries: an insert past that drops the eldest entry, which is the
 * least recently used when accessOrder is true.
 */
package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap {
  public LruMap(int capacity, float loadFactor, boolean accessOrder) {
    super(capacity, loadFactor, accessOrder);
  }

  @Override
  public final boolean removeEldestEntry(Map.Entry ignored) {
    return size() > 64;
  }
}
