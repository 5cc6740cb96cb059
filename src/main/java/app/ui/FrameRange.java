package app.ui;

/**
 * Immutable range with a step; the constructor does not check that minValue is at most maxValue.
 */
public final class FrameRange {
    public final double maxValue;
    public final double minValue;
    public final boolean enabled;
    public final double step;

    public FrameRange(boolean enabled, double minValue, double maxValue, double step) {
        this.enabled = enabled;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
    }
}
