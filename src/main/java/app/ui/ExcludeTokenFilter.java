/*
 * Predicate that keeps a string only when the excluded set does not contain it; the set is held by
 * reference as passed in.
 */
package app.ui;

import java.util.HashSet;
import java.util.function.Predicate;

public final class ExcludeTokenFilter implements Predicate {
  public final HashSet excluded;

  public ExcludeTokenFilter(HashSet excluded) {
    this.excluded = excluded;
  }

  @Override
  public final boolean test(Object value) {
    String token = (String) value;
    return !excluded.contains(token);
  }
}
