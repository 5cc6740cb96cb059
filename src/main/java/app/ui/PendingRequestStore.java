/*
 * Stores at most one pending request id per user in private SharedPreferences, keyed by the user's
 * UUID. Every read and write holds one static lock shared by all instances, so the
 * check-then-write in putPendingRequest and the compare-then-remove in clearPending cannot
 * interleave within the process.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public final class PendingRequestStore {
    public static final Object LOCK = new Object();
    public final Object prefs;

    public PendingRequestStore(Context context) {
        prefs = context.getSharedPreferences("brarolix-gold-pending-v1", Context.MODE_PRIVATE);
    }

    public PendingRequestStore(Object scope, Object first, Object second, SharedPreferences target) {
        this.prefs = target;
    }

    public String getPendingRequest(String userId) {
        synchronized (LOCK) {
            return ((SharedPreferences) prefs).getString(pendingKey(userId), null);
        }
    }

    public String putPendingRequest(String userId, String requestId) {
        if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("Invalid request id");
        }
        synchronized (LOCK) {
            String key = pendingKey(userId);
            String current = ((SharedPreferences) prefs).getString(key, null);
            // An existing id wins and is returned to the caller, so a retry reuses the first
            // request id instead of replacing it.
            if (current != null) return current;
            // commit writes synchronously, and the value is read back to confirm it was stored
            // before it is returned.
            if (!((SharedPreferences) prefs).edit().putString(key, requestId).commit()
                    || !requestId.equals(((SharedPreferences) prefs).getString(key, null))) {
                throw new IllegalStateException("Pending request unavailable");
            }
            return requestId;
        }
    }

    public boolean clearPending(String userId, String requestId) {
        synchronized (LOCK) {
            String key = pendingKey(userId);
            String current = ((SharedPreferences) prefs).getString(key, null);
            // Nothing pending counts as cleared; a different pending id is left in place and
            // reported as false.
            if (current == null) return true;
            if (!current.equals(requestId)) return false;
            return ((SharedPreferences) prefs).edit().remove(key).commit();
        }
    }

    public static String pendingKey(String userId) {
        // Accepts upper or lower case hex, and the key keeps the case exactly as given.
        if (userId == null || !userId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IllegalArgumentException("Existing profile UUID required");
        }
        return "pending:" + userId;
    }
}
