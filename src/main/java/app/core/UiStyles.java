/*
 * Holds the shared colour palette and helpers for text style, dp-to-pixel conversion, elevation
 * and rounded or gradient backgrounds. Every drawable method returns a new GradientDrawable, so
 * callers can change one without touching others.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public abstract class UiStyles {
    /**
     * Colours are opaque ARGB ints built with Color.rgb, ready to pass to setTextColor or to a
     * drawable.
     */
    public static final int textPrimary = Color.rgb(18, 27, 43);
    public static final int textSecondary = Color.rgb(119, 126, 142);
    public static final int textHint = Color.rgb(157, 164, 179);
    public static final int surfaceTint = Color.rgb(241, 227, 233);
    public static final int accentRose = Color.rgb(255, 67, 101);
    public static final int accentRoseDark = Color.rgb(224, 43, 82);
    public static final int purple = Color.rgb(142, 79, 229);
    public static final int blue = Color.rgb(47, 139, 229);
    public static final int teal = Color.rgb(42, 183, 156);
    public static final int backgroundTop = Color.rgb(240, 248, 255);

    public static void applyTextStyle(TextView view, float textSizeSp, int textColor) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        view.setTextColor(textColor);
        view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        // Adds 3dp of extra line spacing and a 1.04 multiplier on top of the font's own height,
        // which matters because font padding is turned off.
        view.setLineSpacing(dpToPx(view.getContext(), 3), 1.04f);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; for example 1dp at density 2.75 gives 2.75, which becomes
        // 3px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static void applyElevation(View view, float elevationDp) {
        view.setElevation(dpToPx(view.getContext(), elevationDp));
        // The Z lift is a third of the elevation, so 6dp gives 2dp. Math.max keeps a negative
        // elevation from producing a negative lift.
        view.setTranslationZ(dpToPx(view.getContext(), Math.max(0f, elevationDp / 3f)));
    }

    public static GradientDrawable cardBackground(Context context, float radiusDp) {
        GradientDrawable background = new GradientDrawable();
        // Alpha 246 gives an almost opaque white card, with a translucent pink 1dp border below.
        background.setColor(Color.argb(246, 255, 255, 255));
        background.setCornerRadius(dpToPx(context, radiusDp));
        background.setStroke(dpToPx(context, 1), Color.argb(205, 245, 224, 232));
        return background;
    }

    public static GradientDrawable pageBackground() {
        // A diagonal three-stop gradient from top-left to bottom-right. Its corner radius is set
        // explicitly to 0 for full-page use.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        Color.rgb(255, 250, 252),
                        Color.rgb(250, 247, 255),
                        Color.rgb(242, 249, 255)
                }
        );
        background.setCornerRadius(0);
        return background;
    }

    public static GradientDrawable accentGradient(Activity activity, float radiusDp) {
        // Runs from accentRose to a coral tone and has no border, unlike gradientBackground.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{accentRose, Color.rgb(255, 112, 102)}
        );
        background.setCornerRadius(dpToPx(activity, radiusDp));
        return background;
    }

    /**
     * Takes the Context as the last parameter, unlike the other helpers, and adds a
     * semi-transparent white 1dp border.
     */
    public static GradientDrawable gradientBackground(float radiusDp, int startColor, int endColor, Context context) {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor}
        );
        background.setCornerRadius(dpToPx(context, radiusDp));
        background.setStroke(dpToPx(context, 1), Color.argb(165, 255, 255, 255));
        return background;
    }
}
