/*
 * Stores per-session auth tokens (access, refresh, owner) as JSON in the renewal preferences,
 * keyed by AuthPrefs.sessionKey. Writes and rejection flags take effect only while the given
 * session still matches AuthPrefs.currentSession, so data for an account that has been switched
 * away from is not kept.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStore {
    public static StringTriple load(StringPair session) throws LoginExpiredException {
        String saved = AuthPrefs.renewalPrefs.getString(AuthPrefs.sessionKey(session), "");
        // Returns null when nothing is saved. Unparsable JSON or a key missing below becomes
        // LoginExpiredException.
        if (saved.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(saved);
            return new StringTriple(
                    json.getString("access"), json.getString("refresh"), json.getString("owner"));
        } catch (Exception exception) {
            throw new LoginExpiredException();
        }
    }

    public static void markRejected(StringPair session) {
        if (session.matches(AuthPrefs.currentSession())) {
            // apply writes asynchronously. The flag is stored under the session key plus
            // ".rejected".
            AuthPrefs.renewalPrefs
                    .edit()
                    .putBoolean(AuthPrefs.sessionKey(session) + ".rejected", true)
                    .apply();
        }
    }

    public static void save(StringPair session, StringTriple auth)
            throws AccountSwitchedException, JSONException {
        if (!session.matches(AuthPrefs.currentSession())) throw new AccountSwitchedException();
        JSONObject json =
                new JSONObject()
                        .put("access", auth.first)
                        .put("refresh", auth.second)
                        .put("owner", auth.third);
        // commit writes synchronously and returns false on failure, so the account re-check below
        // runs only after the write has finished.
        if (!AuthPrefs.renewalPrefs.edit().putString(AuthPrefs.sessionKey(session), json.toString()).commit())
            throw new IllegalStateException("登录状态保存失败，请重新登录");
        // The account may have changed while saving; drop what was just written.
        if (!session.matches(AuthPrefs.currentSession())) {
            // Also removes the rejected flag, so no state is left for that session.
            AuthPrefs.renewalPrefs
                    .edit()
                    .remove(AuthPrefs.sessionKey(session))
                    .remove(AuthPrefs.sessionKey(session) + ".rejected")
                    .apply();
            throw new AccountSwitchedException();
        }
    }
}
