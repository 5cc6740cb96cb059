package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStore {
    public static Triple load(Pair session) throws LoginExpiredException {
        String saved = SessionRenewal.renewalPrefs.getString(SessionRenewal.sessionKey(session), "");
        // Returns null when nothing is saved, unlike an unreadable entry, which throws.
        if (saved.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(saved);
            return new Triple(
                    json.getString("access"), json.getString("refresh"), json.getString("owner"));
        } catch (Exception exception) {
            throw new LoginExpiredException();
        }
    }

    public static void markRejected(Pair session) {
        // A rejection is recorded only for the session that is still current. Rejections of older
        // sessions are ignored.
        if (session.matches(SessionRenewal.currentSession())) {
            SessionRenewal.renewalPrefs
                    .edit()
                    .putBoolean(SessionRenewal.sessionKey(session) + ".rejected", true)
                    .apply();
        }
    }

    public static void save(Pair session, Triple auth)
            throws AccountSwitchedException, JSONException {
        if (!session.matches(SessionRenewal.currentSession())) throw new AccountSwitchedException();
        JSONObject json =
                new JSONObject()
                        .put("access", auth.access)
                        .put("refresh", auth.refresh)
                        .put("owner", auth.owner);
        // commit() is synchronous, so a failed write is detected and the recheck below runs after
        // the write.
        if (!SessionRenewal.renewalPrefs.edit().putString(SessionRenewal.sessionKey(session), json.toString()).commit())
            throw new IllegalStateException("登录状态保存失败，请重新登录");
        // The account may have changed while saving; drop what was just written.
        if (!session.matches(SessionRenewal.currentSession())) {
            // The rejection flag is removed too, so nothing is left for the switched-away session.
            SessionRenewal.renewalPrefs
                    .edit()
                    .remove(SessionRenewal.sessionKey(session))
                    .remove(SessionRenewal.sessionKey(session) + ".rejected")
                    .apply();
            throw new AccountSwitchedException();
        }
    }
}
