/*
 * Sets up accounts on the server through its HTTP API. create registers an account and logs in,
 * keeping the login reply and access token. agent also redeems a qualification code, and signIn
 * writes the session into the preference file the app reads. Every later request goes through call
 * with this account's token, and call throws on a refusal. So referral, inviteCode and bindTo fail
 * the test as soon as the server says no.
 */
package cn.brarolix.app.v2;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import app.ui.AuthPrefs;
import cn.brarolix.app.Host;

/** Accounts on the stand-in server, set up through its HTTP API as other people's apps would. */
final class Accounts {
    final String email;
    final JSONObject login;
    final String token;

    /**
     * Every account shares one password. A login reply without access_token throws JSONException
     * here, so an Accounts never holds a null token.
     */
    private Accounts(String email) throws Exception {
        this.email = email;
        this.login = Host.login(email, "secret-123");
        this.token = login.getString("access_token");
    }

    private static String code(String prefix) {
        // A UUID with the dashes removed gives 32 hex digits. The first 12 are upper-cased, so
        // code("Q") is "Q" plus 12 hex characters, unique enough to never clash between tests.
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    static Accounts create(String nickname) throws Exception {
        // code() upper-cases and this lower-cases the whole string, so the address is "v2-" plus
        // 12 lower-case hex digits at example.com.
        String email = code("v2-").toLowerCase() + "@example.com";
        Host.server().createAccount(email, "secret-123", nickname);
        return new Accounts(email);
    }

    /** A new account made an agent ("first" or "second") with a qualification card. */
    static Accounts agent(String nickname, String level) throws Exception {
        Accounts account = create(nickname);
        String code = code("Q");
        Host.server().addQualificationCode(code, level);
        // Each redemption gets its own random requestId. A refused redemption throws through call,
        // so agent never returns an account that lacks the card.
        account.call("POST", "/api/v1/baobao-gold/qualification-redeem",
                new JSONObject().put("requestId", UUID.randomUUID().toString()).put("code", code));
        return account;
    }

    /** Stores this account's session where the app's login stores it. */
    Accounts signIn() {
        // Each test has a new Robolectric application, while the app's session bridge is static
        // (once per process on a device): let the next screen bind it to this application.
        AuthPrefs.sessionManager = null;
        // commit() writes synchronously, so the session is in place before the next activity reads
        // it. optString stores "" when the login reply has no refresh_token.
        RuntimeEnvironment.getApplication().getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE).edit()
                .putString("accessToken", token).putString("refreshToken", login.optString("refresh_token"))
                .putString("userEmail", email).putString("displayName", email).putString("avatarUrl", "").commit();
        return this;
    }

    String userId() {
        return Host.server().userId(email);
    }

    JSONObject referral() throws Exception {
        return call("GET", "/api/v1/growth", null).getJSONObject("data").getJSONObject("referral");
    }

    String inviteCode() throws Exception {
        return referral().getString("inviteCode");
    }

    void bindTo(Accounts referrer) throws Exception {
        // The referrer's invite code is read through the referrer's own token, then posted with
        // this account's token.
        call("POST", "/api/v1/growth/invitations", new JSONObject().put("inviteCode", referrer.inviteCode()));
    }

    /** Writes AI notes past the daily free quota; each paid one posts points to the referrer. */
    void writePaidNotes(int paid) throws Exception {
        String card = code("C");
        // The card is worth 2 coins per paid note, and the loop posts 5 + paid notes. For example,
        // paid = 3 adds a 6-coin card and posts 8 notes.
        Host.server().addCardCode(card, 2L * paid);
        call("POST", "/api/v1/card-codes/redeem", new JSONObject().put("code", card));
        for (int i = 0; i < 5 + paid; i++) call("POST", "/api/v1/contents", new JSONObject().put("topic", "春季穿搭 " + i));
    }

    /** A request as this account; a refusal (every one the server sends has success false) fails the test. */
    JSONObject call(String method, String path, JSONObject body) throws Exception {
        JSONObject reply = Host.call(method, path, body, token);
        // A reply without a success field counts as accepted, because the default is true.
        if (!reply.optBoolean("success", true)) throw new IllegalStateException(method + " " + path + " -> " + reply);
        return reply;
    }
}
