/*
 * Reads one ledger event from a JSON object into final fields, using defaults for missing keys so
 * that absent values do not make construction throw.
 */
package app.ui;

import org.json.JSONObject;

public final class LedgerEvent {
  public final String kind;
  public final String entryKind;
  public final String occurredAt;
  public final String sourceOrderNo;
  public final String numerator;
  public final String ruleVersion;
  public final int rateBps;

  public LedgerEvent(JSONObject object) {
    object.optString("eventId", "");
    kind = object.optString("kind", "");
    entryKind = object.optString("entryKind", "");
    occurredAt = object.optString("occurredAt", "");
    object.optString("postedAt", "");
    // isNull is true for a missing key or a JSON null, so both give Java null rather than an empty
    // string.
    sourceOrderNo = object.isNull("sourceOrderNo") ? null : object.optString("sourceOrderNo", null);
    numerator = object.optString("numerator", "0");
    ruleVersion = object.isNull("ruleVersion") ? null : object.optString("ruleVersion", null);
    rateBps = object.optInt("rateBps", 0);
  }
}
