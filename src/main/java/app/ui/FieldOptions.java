/*
 * Immutable value object carrying one input field's type, enabled flag, label, hint, initial
 * value, helper text and required flag.
 */
package app.ui;

public final class FieldOptions {
    public final int type;
    public final boolean enabled;
    public final String label;
    public final String hint;
    public final String value;
    public final String text;
    public final boolean required;

    public FieldOptions(int type, boolean enabled, String label, String hint, String value, String helper, boolean required) {
        this.type = type;
        this.enabled = enabled;
        this.label = label;
        this.hint = hint;
        this.value = value;
        // A null helper is stored as an empty string, so text is never null for readers.
        this.text = helper == null ? "" : helper;
        this.required = required;
    }
}
