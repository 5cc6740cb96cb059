/*
 * Copies one referrer-change record out of a JSONObject into final string fields. Required fields
 * default to an empty string when the key is absent. Nullable fields are null when the key is
 * absent or holds JSON null.
 */
package app.ui;

import org.json.JSONObject;

// Parsed referrer-change request from JSONObject.
public final class ReferrerChange {
    public final String requestId;
    public final String newReferrerUserId;
    public final String originalReferrerUserId;
    public final String status;
    public final String submittedAt;
    public final String submitReason;
    public final String reviewReason;
    public final String effectiveAt;

    public ReferrerChange(JSONObject object) {
        // The record's id key is stored as requestId.
        requestId = object.optString("id", "");
        object.optString("applicantUserId", "");
        newReferrerUserId = object.optString("newReferrerUserId", "");
        // The isNull check is true for a missing key as well as for JSON null, so either case
        // stores null rather than a text value.
        originalReferrerUserId = object.isNull("originalReferrerUserId") ? null : object.optString("originalReferrerUserId", null);
        status = object.optString("status", "");
        submittedAt = object.optString("submittedAt", "");
        submitReason = object.isNull("submitReason") ? null : object.optString("submitReason", null);
        if (!object.isNull("confirmedAt")) {
            object.optString("confirmedAt", null);
        }
        if (!object.isNull("reviewedAt")) {
            object.optString("reviewedAt", null);
        }
        reviewReason = object.isNull("reviewReason") ? null : object.optString("reviewReason", null);
        // An effectiveAt that is absent or JSON null leaves the field null.
        effectiveAt = object.isNull("effectiveAt") ? null : object.optString("effectiveAt", null);
        if (!object.isNull("appealDeadlineAt")) {
            object.optString("appealDeadlineAt", null);
        }
        if (!object.isNull("appealReason")) {
            object.optString("appealReason", null);
        }
        if (!object.isNull("appealedAt")) {
            object.optString("appealedAt", null);
        }
        if (!object.isNull("appealOutcome")) {
            object.optString("appealOutcome", null);
        }
    }
}
