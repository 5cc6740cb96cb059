/*
 * Static styling helpers for screens built in code: shared colors, font setup, view factories,
 * layered drawable builders and shadow setup. Sizes are given in dp and converted through dpToPx.
 * The exceptions are createSolidDrawable, which takes pixels, and createAmbientBackground, whose
 * radii are unconverted raw values. Several button backgrounds start from createGradientLayer and
 * add translucent stroke or gloss layers positioned with setLayerInset. Weighted typefaces and
 * outline shadow colors are applied only when SDK_INT is at least 28, with style-based typefaces
 * and default shadow colors below that.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

public abstract class UiStyles {
    public static Typeface defaultTypeface;
    /**
     * Opaque ARGB ints from Color.rgb. colorRose is also used to color the balance digits in the
     * redemption result.
     */
    public static final int colorCoral = Color.rgb(255, 67, 101);
    public static final int colorSalmon = Color.rgb(255, 108, 99);
    public static final int colorRose = Color.rgb(239, 23, 73);
    public static final int colorInk = Color.rgb(18, 27, 43);
    public static final int colorSlate = Color.rgb(68, 76, 93);
    public static final int colorGray = Color.rgb(122, 130, 148);
    public static final int colorSilver = Color.rgb(165, 171, 184);
    public static final int colorMist = Color.rgb(242, 239, 244);
    public static final int colorBlush = Color.rgb(255, 243, 248);
    public static final int colorIce = Color.rgb(241, 248, 255);
    public static final int colorBlue = Color.rgb(53, 145, 230);
    public static final int colorPurple = Color.rgb(146, 83, 229);
    public static final int colorMint = Color.rgb(40, 181, 147);
    public static final int colorAmber = Color.rgb(207, 146, 66);

    /**
     * On API 28+ the weight is passed as 600 for bold or 400 for regular; older devices fall back
     * to the BOLD or NORMAL style. Fake bold is switched off so that only the typeface determines
     * stroke weight.
     */
    public static void applyFont(TextView view, boolean bold) {
        Typeface base = Typeface.create("sans-serif", Typeface.NORMAL);
        view.setTypeface(Build.VERSION.SDK_INT >= 28
                ? TypefaceUtils.withWeight(base, bold ? 600 : 400)
                : Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.getPaint().setFakeBoldText(false);
        view.setIncludeFontPadding(false);
    }

    /**
     * Always applies a bold face: TypefaceUtils.toBold on API 28+, otherwise
     * Typeface.DEFAULT_BOLD.
     */
    public static void applyBodyFont(TextView view) {
        Typeface base = Typeface.create("sans-serif", Typeface.NORMAL);
        view.setTypeface(Build.VERSION.SDK_INT >= 28 ? TypefaceUtils.toBold(base) : Typeface.DEFAULT_BOLD);
        view.getPaint().setFakeBoldText(false);
        view.setIncludeFontPadding(false);
    }

    /**
     * Rounds to the nearest pixel. For example, 18 dp at density 3.0 gives 54 px, and 0.5 dp at
     * density 1.0 rounds up to 1 px, so hairline strokes never vanish.
     */
    public static int dpToPx(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    public static TextView createTextView(Context context, String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        applyFont(view, bold);
        // Adds 3 dp of extra spacing plus a 1.04 multiplier between lines; bold text is also
        // tightened by -0.018 em.
        view.setLineSpacing(dpToPx(context, 3), 1.04f);
        if (bold) view.setLetterSpacing(-0.018f);
        return view;
    }

    public static Button createPrimaryButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        applyFont(button, true);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        // Uses the coral-to-salmon gradient with an 18 dp radius.
        button.setBackground(createPrimaryGradient(context, 18));
        button.setBackgroundTintList(null);
        // Both minimums are zeroed so that the height comes only from layout params such as
        // createFullWidthParams.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dpToPx(context, 12), 0, dpToPx(context, 12), 0);
        // Removing the state list animator stops the platform from changing elevation on press, so
        // the elevation set below stays fixed.
        button.setStateListAnimator(null);
        // Sets the outline provider and neutral shadow colors. The order matters: the following
        // lines then raise elevation to 8 dp and, on API 28+, replace the shadow colors with pink.
        applyElevation(button, 6);
        button.setElevation(dpToPx(context, 8));
        if (Build.VERSION.SDK_INT >= 28) {
            button.setOutlineAmbientShadowColor(Color.argb(130, 255, 102, 125));
            button.setOutlineSpotShadowColor(Color.argb(170, 255, 102, 125));
        }
        return button;
    }

    /**
     * Flat white-card button with no elevation set here, unlike the primary button.
     */
    public static Button createSecondaryButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(colorInk);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setBackground(createCardBackground(context, 16));
        button.setBackgroundTintList(null);
        applyFont(button, false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dpToPx(context, 10), 0, dpToPx(context, 10), 0);
        button.setStateListAnimator(null);
        return button;
    }

    /**
     * Multiline fields align text to the top and allow wrapping; single-line fields center it
     * vertically.
     */
    public static EditText createInputField(Context context, String hint, boolean multiline) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setHintTextColor(colorSilver);
        input.setTextColor(colorInk);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        input.setPadding(dpToPx(context, 14), dpToPx(context, 10), dpToPx(context, 14), dpToPx(context, 10));
        input.setGravity(multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        input.setSingleLine(!multiline);
        input.setBackground(createCardBackground(context, 15));
        input.setBackgroundTintList(null);
        applyFont(input, false);
        return input;
    }

    /**
     * Children and padding are not clipped, so child shadows and glows can draw outside the
     * bounds.
     */
    public static LinearLayout createVerticalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    public static ImageView createIconView(Context context, int icon) {
        ImageView view = new ImageView(context);
        view.setImageResource(icon);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return view;
    }

    /**
     * Two layers: the gradient base, then a transparent ring whose white stroke is inset 0.5 dp so
     * it sits just inside the base's own edge.
     */
    public static LayerDrawable createRoundedGradientBackground(V2PreviewActivity context, float radiusDp) {
        LayerDrawable base = createGradientLayer(radiusDp, Color.rgb(255, 135, 139), Color.rgb(255, 73, 94), context);
        GradientDrawable stroke = createSolidDrawable(Color.TRANSPARENT, dpToPx(context, radiusDp));
        stroke.setStroke(dpToPx(context, 1), Color.argb(210, 255, 255, 255));
        LayerDrawable layer = new LayerDrawable(new Drawable[]{base, stroke});
        int inset = dpToPx(context, 0.5f);
        // Index 1 is the stroke layer; the base at index 0 keeps full bounds.
        layer.setLayerInset(1, inset, inset, inset, inset);
        return layer;
    }

    /**
     * Unknown or null page names leave every flag false, because equals is called on the literals.
     */
    public static LayerDrawable createPageBackground(Context context, String pageName) {
        boolean topLight = "home".equals(pageName) || "profile".equals(pageName)
                || "inspiration".equals(pageName) || "creation".equals(pageName)
                || "login".equals(pageName) || "register".equals(pageName)
                || "splash".equals(pageName);
        // login and register are also topLight, but the alpha chain below checks bottomWarm first.
        boolean bottomWarm = "login".equals(pageName) || "register".equals(pageName);
        boolean warmCream = "profile".equals(pageName) || "home".equals(pageName);
        boolean drawer = "image_progress".equals(pageName) || "video_progress".equals(pageName);
        boolean edgeLight = "image_input".equals(pageName) || "video_input".equals(pageName);
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(255, 252, 254), warmCream ? Color.rgb(255, 253, 253) : Color.rgb(251, 252, 255)});
        base.setCornerRadius(0);

        // Gradient radii are in pixels, so they scale with the screen width. For example, at 1080
        // px the ambient radius is 972 px and the top glow's is 1242 px.
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        GradientDrawable ambientGradient = new GradientDrawable();
        ambientGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Center coordinates are fractions of the bounds; drawer and edge pages move the warm glow
        // right, and drawer pages also move it lower.
        ambientGradient.setGradientCenter(drawer || edgeLight ? 0.78f : 0.6f, drawer ? 0.25f : 0.03f);
        ambientGradient.setGradientRadius(screenWidth * 0.9f);
        // Examples: profile 112, login 32, home 72, image_progress 72, video_input 64, any other
        // page 38.
        int warmAlpha = "profile".equals(pageName) ? 112 : bottomWarm ? 32 : topLight ? 72 : drawer ? 72 : edgeLight ? 64 : 38;
        // profile gets a slightly deeper pink (green 211, blue 222) than other pages (220, 233).
        ambientGradient.setColors(new int[]{Color.argb(warmAlpha, 255, "profile".equals(pageName) ? 211 : 220, "profile".equals(pageName) ? 222 : 233), Color.TRANSPARENT});

        GradientDrawable topGlow = new GradientDrawable();
        topGlow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        topGlow.setGradientCenter(edgeLight ? 0.08f : 0.9f, edgeLight ? 0.04f : 0.66f);
        topGlow.setGradientRadius(screenWidth * 1.15f);
        // Examples: home or profile 22, splash 62, image_input 110, any other page 88.
        int topAlpha = warmCream ? 22 : topLight ? 62 : edgeLight ? 110 : 88;
        topGlow.setColors(new int[]{Color.argb(topAlpha, 221, 240, 255), Color.TRANSPARENT});
        return new LayerDrawable(new android.graphics.drawable.Drawable[]{base, ambientGradient, topGlow});
    }

    /**
     * Same structure as createRoundedGradientBackground, but with a fixed 18 dp radius and its own
     * color pair.
     */
    public static LayerDrawable createPrimaryGradientBackground(Context context) {
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(254, 132, 129), Color.rgb(254, 89, 92)});
        base.setCornerRadius(dpToPx(context, 18));
        GradientDrawable stroke = createSolidDrawable(Color.TRANSPARENT, dpToPx(context, 18));
        stroke.setStroke(dpToPx(context, 1), Color.argb(210, 255, 255, 255));
        LayerDrawable layer = new LayerDrawable(new Drawable[]{base, stroke});
        int inset = dpToPx(context, 0.5f);
        layer.setLayerInset(1, inset, inset, inset, inset);
        return layer;
    }

    /**
     * Three layers: the tinted base with a faint border, a top-to-bottom gloss, and a white ring
     * inset 0.5 dp.
     */
    public static LayerDrawable createTintedCardBackground(V2PreviewActivity context, int startColor, int endColor, float radiusDp) {
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor});
        base.setCornerRadius(dpToPx(context, radiusDp));
        base.setStroke(dpToPx(context, 0.5f), Color.argb(72, 217, 185, 201));
        GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(80, 255, 255, 255), Color.TRANSPARENT, Color.argb(24, 255, 255, 255)});
        gloss.setCornerRadius(dpToPx(context, radiusDp));
        // The ring radius is reduced by 0.5 dp to follow its inset; max keeps it at 0 when
        // radiusDp is under 0.5.
        GradientDrawable ring = createSolidDrawable(Color.TRANSPARENT, dpToPx(context, Math.max(0f, radiusDp - 0.5f)));
        ring.setStroke(dpToPx(context, 1), Color.argb(235, 255, 255, 255));
        LayerDrawable layer = new LayerDrawable(new Drawable[]{base, gloss, ring});
        int inset = dpToPx(context, 0.5f);
        layer.setLayerInset(2, inset, inset, inset, inset);
        return layer;
    }

    /**
     * Four layers from bottom to top: gradient base, faint gloss, pink inner shade and white ring.
     * The last two are inset by 1 dp.
     */
    public static LayerDrawable createPinkGradientBackground(V2PreviewActivity context, float radiusDp) {
        LayerDrawable base = createGradientLayer(radiusDp, Color.rgb(255, 84, 130), Color.rgb(255, 136, 112), context);
        GradientDrawable ring = createSolidDrawable(Color.TRANSPARENT, dpToPx(context, radiusDp));
        ring.setStroke(dpToPx(context, 0.65f), Color.argb(150, 255, 255, 255));
        GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(16, 255, 255, 255), Color.TRANSPARENT, Color.TRANSPARENT});
        gloss.setCornerRadius(dpToPx(context, radiusDp));
        // The radius shrinks by 1 dp to match the 1 dp inset and is clamped at 0 for radii under 1
        // dp.
        GradientDrawable innerShade = createSolidDrawable(Color.TRANSPARENT, dpToPx(context, Math.max(0, radiusDp - 1)));
        innerShade.setStroke(dpToPx(context, 0.5f), Color.argb(150, 255, 113, 133));
        LayerDrawable layer = new LayerDrawable(new Drawable[]{base, gloss, innerShade, ring});
        int inset = dpToPx(context, 1);
        layer.setLayerInset(2, inset, inset, inset, inset);
        layer.setLayerInset(3, inset, inset, inset, inset);
        return layer;
    }

    /**
     * The white 1.5 dp stroke is the top layer and is inset by its own width, so it draws inside
     * the base's edge.
     */
    public static LayerDrawable createOrangeGradient(V2PreviewActivity context, float radiusDp) {
        LayerDrawable base = createGradientLayer(radiusDp, Color.rgb(255, 126, 114), Color.rgb(255, 89, 96), context);
        GradientDrawable stroke = createSolidDrawable(Color.TRANSPARENT, dpToPx(context, radiusDp));
        stroke.setStroke(dpToPx(context, 1.5f), Color.argb(230, 255, 255, 255));
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(44, 255, 255, 255), Color.TRANSPARENT});
        glow.setCornerRadius(dpToPx(context, radiusDp));
        LayerDrawable layer = new LayerDrawable(new Drawable[]{base, glow, stroke});
        int inset = dpToPx(context, 1.5f);
        layer.setLayerInset(2, inset, inset, inset, inset);
        return layer;
    }

    /**
     * Gradient used behind createPrimaryButton.
     */
    public static LayerDrawable createPrimaryGradient(Context context, float radiusDp) {
        return createGradientLayer(radiusDp, Color.rgb(255, 88, 118), Color.rgb(255, 119, 104), context);
    }

    /**
     * Nearly opaque white (alpha 248) with a 0.5 dp mist border; shared by secondary buttons and
     * input fields.
     */
    public static GradientDrawable createCardBackground(Context context, float radiusDp) {
        GradientDrawable drawable = createSolidDrawable(Color.argb(248, 255, 255, 255), dpToPx(context, radiusDp));
        drawable.setStroke(dpToPx(context, 0.5f), colorMist);
        return drawable;
    }

    /**
     * Width fills the parent; the height is converted from dp.
     */
    public static LinearLayout.LayoutParams createFullWidthParams(Context context, int heightDp) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, heightDp));
    }

    /**
     * Two-layer base shared by several builders: a left-to-right gradient with a translucent 1 dp
     * white stroke, then a top-to-bottom gloss. Note the argument order: radius, start, end,
     * context.
     */
    public static LayerDrawable createGradientLayer(float radiusDp, int start, int end, Context context) {
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{start, end});
        base.setCornerRadius(dpToPx(context, radiusDp));
        base.setStroke(dpToPx(context, 1), Color.argb(100, 255, 255, 255));
        GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(42, 255, 255, 255), Color.TRANSPARENT, Color.argb(6, 221, 29, 80)});
        gloss.setCornerRadius(dpToPx(context, radiusDp));
        return new LayerDrawable(new Drawable[]{base, gloss});
    }

    /**
     * Single drawable with a diagonal gradient and a 1 dp white border.
     */
    public static GradientDrawable createBorderedGradient(float radiusDp, int start, int end, Context context) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{start, end});
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        drawable.setStroke(dpToPx(context, 1), Color.argb(180, 255, 255, 255));
        return drawable;
    }

    /**
     * The radius is taken in pixels, so dp-based callers convert it with dpToPx first.
     */
    public static GradientDrawable createSolidDrawable(int color, float radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    /**
     * Four radial glows over a near-white vertical base, all sized from itemCount. The glows and
     * spreadFactor are also passed separately to GradientLayerDrawable.
     */
    public static GradientLayerDrawable createAmbientBackground(int itemCount) {
        GradientDrawable root = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(255, 253, 254), Color.rgb(253, 253, 254)});
        // Counts of 0 or below are treated as 1.
        float spreadFactor = Math.max(1, itemCount);

        GradientDrawable warm = new GradientDrawable();
        warm.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Example: 10 items give radii 8.5, 8, 5.5 and 5 for the four glows. With 1 item every
        // product is below 1 and is clamped to 1.
        warm.setGradientRadius(Math.max(1f, spreadFactor * 0.85f));
        warm.setColors(new int[]{Color.argb(112, 229, 242, 255), Color.TRANSPARENT});

        GradientDrawable pink = new GradientDrawable();
        pink.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        pink.setGradientRadius(Math.max(1f, spreadFactor * 0.8f));
        pink.setColors(new int[]{Color.argb(62, 255, 200, 223), Color.TRANSPARENT});

        GradientDrawable rose = new GradientDrawable();
        rose.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        rose.setGradientRadius(Math.max(1f, spreadFactor * 0.55f));
        rose.setColors(new int[]{Color.argb(58, 255, 197, 235), Color.TRANSPARENT});

        GradientDrawable blush = new GradientDrawable();
        blush.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        blush.setGradientRadius(Math.max(1f, spreadFactor * 0.5f));
        blush.setColors(new int[]{Color.argb(44, 255, 211, 235), Color.TRANSPARENT});
        return new GradientLayerDrawable(new Drawable[]{root, warm, pink, rose, blush}, warm, spreadFactor, pink, rose, blush);
    }

    /**
     * Elevation is capped at 6 dp (10 dp gives 6 dp), and translationZ is reset so the capped
     * value is the whole depth. The outline provider is a ClipOutlineProvider built with 0.
     */
    public static void applyElevation(View view, float cardDp) {
        view.setOutlineProvider(new ClipOutlineProvider(0));
        view.setElevation(dpToPx(view.getContext(), Math.min(cardDp, 6)));
        view.setTranslationZ(0);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setOutlineAmbientShadowColor(Color.argb(58, 125, 133, 155));
            view.setOutlineSpotShadowColor(Color.argb(64, 125, 133, 155));
        }
    }

    /**
     * Applies the standard 6 dp elevation, then on API 28+ overrides the shadow colors; blush
     * selects a pinker spot shadow.
     */
    public static void applyShadow(ViewGroup view, boolean blush) {
        applyElevation(view, 6);
        if (Build.VERSION.SDK_INT >= 28) {
            view.setOutlineAmbientShadowColor(Color.argb(88, 143, 128, 145));
            view.setOutlineSpotShadowColor(blush ? Color.argb(118, 190, 127, 151) : Color.argb(100, 133, 143, 163));
        }
    }
}
