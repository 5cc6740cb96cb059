/*
 * Switches a login form between a password layout and a code layout. The two constructors bind it
 * either to MainActivity (mode 0) or to V2PreviewActivity (mode 1). Both store the same views, but
 * the code container is typed as an EditText in the first and a FrameLayout in the second. onClick
 * works out the chosen tab by comparing the clicked view with codeTab, so a click on any other
 * view selects the password layout.
 */
package app.core;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.brarolix.app.MainActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Switches the login form between its two layouts. selected[0] is shared with the host and is
 * rewritten on every click: true only when codeTab was the clicked view.
 */
public final class AuthModeListener implements View.OnClickListener {
    public final Activity host;
    public final boolean[] selected;
    public final Button codeTab;
    public final View codeContainer;
    public final EditText emailInput;
    public final Button sendButton;
    public final Button loginButton;
    public final Button passwordTab;
    /**
     * 0 for MainActivity and 1 for V2PreviewActivity; onClick uses it to choose the cast and the
     * layout logic.
     */
    public final int mode;
    /**
     * Parameter order differs between the constructors: here emailInput comes before
     * codeContainer, in the other it comes after.
     */
    public AuthModeListener(MainActivity host, boolean[] selected, Button codeTab, EditText emailInput, EditText codeContainer, Button sendButton, Button loginButton, Button passwordTab) {
        this.mode = 0;
        this.host = host; this.selected = selected; this.codeTab=codeTab; this.codeContainer=codeContainer; this.emailInput=emailInput; this.sendButton=sendButton; this.loginButton=loginButton; this.passwordTab=passwordTab; }
    public AuthModeListener(V2PreviewActivity host, boolean[] selected, Button codeTab, FrameLayout codeContainer, EditText emailInput, Button sendButton, Button loginButton, Button passwordTab) {
        this.mode = 1;
        this.host = host; this.selected = selected; this.codeTab=codeTab; this.codeContainer=codeContainer; this.emailInput=emailInput; this.sendButton=sendButton; this.loginButton=loginButton; this.passwordTab=passwordTab; }
    @Override public void onClick(View v) {
Button passwordButton=passwordTab; View codeFrame=codeContainer,emailField=emailInput;
 Activity current=host;
 boolean[] selection=selected;
            switch (mode) {
default: {
 // codeFrame must contain a view tagged auth:visibility, because it is looked up by that tag on
 // every click and used without a check.
 V2PreviewActivity activity = (V2PreviewActivity) current; selection[0] = v == codeTab; ImageView visibilityButton = (ImageView) codeFrame.findViewWithTag("auth:visibility");
                // hide the password again before its field is hidden
                if (selection[0] && visibilityButton.isSelected()) visibilityButton.performClick();
 // When the code tab is selected, codeFrame is hidden while emailField and the send button are
 // shown; the password tab reverses all three.
 codeFrame.setVisibility(selection[0] ? View.GONE : View.VISIBLE); emailField.setVisibility(selection[0] ? View.VISIBLE : View.GONE);
                sendButton.setVisibility(selection[0] ? View.VISIBLE : View.GONE); loginButton.setText(selection[0] ? "\u9a8c\u8bc1\u7801\u767b\u5f55" : "\u767b\u5f55");
                // Tab styling is left to the activity's setButtonSelected, whereas mode 0 sets
                // backgrounds and colours directly.
                activity.setButtonSelected(passwordButton, !selection[0]); activity.setButtonSelected(codeTab, selection[0]); break;
 }
            case 0: {
 // The visibility here is the mirror of the mode-1 branch: selecting codeTab hides
 // emailField and shows codeFrame.
 MainActivity activity=(MainActivity)current; selection[0] = v == codeTab; emailField.setVisibility(selection[0] ? View.GONE : View.VISIBLE);
                codeFrame.setVisibility(selection[0] ? View.VISIBLE : View.GONE); sendButton.setVisibility(selection[0] ? View.VISIBLE : View.GONE);
                // The selected tab gets a white rounded background with a 15dp radius and the
                // accent text colour; the other tab gets a transparent background and the muted
                // colour.
                loginButton.setText(selection[0] ? "\u9a8c\u8bc1\u7801\u767b\u5f55" : "\u767b\u5f55"); passwordButton.setBackground(activity.roundedBackground(selection[0] ? Color.TRANSPARENT : Color.WHITE, activity.dp(15), 0)); codeTab.setBackground(activity.roundedBackground(selection[0] ? Color.WHITE : Color.TRANSPARENT, activity.dp(15), 0)); passwordButton.setTextColor(selection[0] ? MainActivity.mutedTextColor : MainActivity.accentColor); codeTab.setTextColor(selection[0] ? MainActivity.accentColor : MainActivity.mutedTextColor); break;
 }
}
}
}
