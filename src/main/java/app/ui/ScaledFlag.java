/*
 * Pairs an on/off flag with a numeric value, both fixed at construction.
 */
package app.ui;

/**
 * Immutable holder: both fields are final and set only by the constructor.
 */
public final class ScaledFlag {
    public final boolean enabled;
    public final double value;

    public ScaledFlag(boolean enabled, double value) {
        this.enabled = enabled;
        this.value = value;
    }
}
