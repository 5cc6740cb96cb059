/*
 * Checks parseInviteCode. A bare token is trimmed and upper-cased, and a link on the accepted host
 * yields its invite value upper-cased. Each of these yields null: a different host, links carrying
 * a fragment or a port, a token containing a space, and null itself.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AuthPrefsTest {
    @Test
    public void inviteCodeFromBareTokenOrOfficialLink() {
        assertEquals("AB_9", AuthPrefs.parseInviteCode("  ab_9 "));
        assertEquals("X1-Y", AuthPrefs.parseInviteCode("https://www.sample-site.example/register?invite=x1-Y"));
    }

    @Test
    public void inviteCodeRefusesForeignOrMalformedInput() {
        assertNull(AuthPrefs.parseInviteCode("https://evil.example/register?invite=AB"));
        assertNull(AuthPrefs.parseInviteCode("https://sample-app.example/register?invite=AB#x"));
        assertNull(AuthPrefs.parseInviteCode("https://sample-app.example:8443/register?invite=AB"));
        assertNull(AuthPrefs.parseInviteCode("ab cd"));
        assertNull(AuthPrefs.parseInviteCode(null));
    }
}
