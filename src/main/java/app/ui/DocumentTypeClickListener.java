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
        // The fields are read into locals; the TextView type is enough for setting colours.
        android.widget.TextView secondButton = this.secondButton;
        android.widget.TextView firstButton = this.firstButton;
        String[] documentType = this.documentType;
        // Kind 0 writes id_card into slot 0 of the shared one-element array, and any other kind
        // writes passport. The array is how the chosen type reaches the caller.
        switch (kind) {
            case 0:
                {
                    documentType[0] = "id_card";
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
