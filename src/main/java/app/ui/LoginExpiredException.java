/*
 * Checked exception carrying a fixed message that says the login has expired and asks the user to
 * sign in again.
 */
package app.ui;

public final class LoginExpiredException extends Exception {
    public LoginExpiredException() {
        super("登录已过期，请重新登录");
    }
}
