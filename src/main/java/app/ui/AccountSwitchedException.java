/*
 * Checked exception with a fixed message asking the user to redo the action under the current
 * account.
 */
package app.ui;

public final class AccountSwitchedException extends Exception {
    public AccountSwitchedException() {
        super("账号已切换，请在当前账号重新操作");
    }
}
