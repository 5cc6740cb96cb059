/*
 * Records which document type the user picked into the first slot of a shared one-element array,
 * then recolours the two choice buttons. The array lets the surrounding form read the selection
 * later without a field of its own.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

public final class DocumentTypeClickListener implements View.OnClickListener {
    public final int kind;
    public final String[] documentType;
    public final Button firstButton;
    public final Button secondButton;

    public DocumentTypeClickListener(String[] documentType, Button firstButton, Button secondButton, int kind) {
        this.kind = kind;
        this.documentType = documentType;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
            case 0:
                {
                    // Kind 0 stores "id_card"; any other kind stores "passport".
                    documentType[0] = "id_card";
                    // Both branches give firstButton coral and secondButton slate, so which button
                    // means which type depends on how each listener was built.
                    firstButton.setTextColor(UiStyles.colorCoral);
                    secondButton.setTextColor(UiStyles.colorSlate);
                    break;
                }
            default:
                {
                    documentType[0] = "passport";
                    firstButton.setTextColor(UiStyles.colorCoral);
                    secondButton.setTextColor(UiStyles.colorSlate);
                    break;
                }
        }
    }
}
