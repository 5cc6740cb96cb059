/*
 * Positions a preview's icon, title, subtitle and price text, plus a bottom view and a footer,
 * inside a frame after each layout pass of the view tree, scaled from the scroll view's width. The
 * work is spread over passes. A width change resets the caches, applies text sizes and sets
 * provisional margins. A later pass, once all three text views have a Layout, measures them and
 * computes vertical positions and heights. Two one-element arrays supplied by the caller keep the
 * last width and the last measurement key, so a pass whose inputs match the previous one changes
 * nothing.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.Arrays;

public final class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final V2PreviewActivity activity;
    public final ScrollView scrollView;
    /**
     * One-element holder. Index 0 is the scroll view width seen on the last pass that got past the
     * size check, and a different width takes the reset path.
     */
    public final int[] cachedWidth;
    /**
     * One-element holder. Index 0 is the 13-value measurement key of the last applied layout. It
     * is set to null after a width change, so the next measuring pass always recomputes.
     */
    public final int[][] cachedLayout;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView priceView;
    public final ImageView iconView;
    public final FrameLayout frame;
    public final ImageView imageView;
    public final View bottomView;
    public final View footerView;

    public PreviewLayoutListener(V2PreviewActivity activity, ScrollView scrollView, int[] cachedWidth, int[][] cachedLayout, TextView titleView, TextView subtitleView, TextView priceView, ImageView iconView, FrameLayout frame, ImageView imageView, View bottomView, View footerView) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.cachedWidth = cachedWidth;
        this.cachedLayout = cachedLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.priceView = priceView;
        this.iconView = iconView;
        this.frame = frame;
        this.imageView = imageView;
        this.bottomView = bottomView;
        this.footerView = footerView;
    }

    /**
     * Runs after each layout pass. Changing the frame's minimum height or the image's layout
     * params requests another layout, so this method is re-entered after its own changes. The
     * width and measurement caches turn that follow-up pass into a no-op when nothing moved.
     */
    @Override
    public void onGlobalLayout() {
        V2PreviewActivity activity = this.activity;
        View scrollView = this.scrollView;
        int width = scrollView.getWidth();
        int height = scrollView.getHeight();
        // Content is capped at 360dp. PreviewSizeMetrics derives the text sizes, icon box, card
        // anchors and preview scale from the real width and this cap.
        int maxContentWidth = UiStyles.dpToPx(activity, 360.0F);
        PreviewSizeMetrics sizes = new PreviewSizeMetrics(width, maxContentWidth);
        boolean reactStyle = sizes.positiveSize;
        // Nothing is laid out until the scroll view has a positive height and PreviewSizeMetrics
        // reports a positive size, as before the first measure.
        if (reactStyle && height > 0) {
            int sideInsets = UiStyles.dpToPx(activity, 24.0F);
            // Text spans the width minus 24dp on each side and is never narrower than 1 px. If
            // 24dp is 72 px, a width of 1080 gives 1080 - 144 = 936.
            int textWidth = Math.max(1, width - sideInsets * 2);
            int[] widthCache = cachedWidth;
            int previousWidth = widthCache[0];
            int[][] layoutCache = cachedLayout;
            TextView titleView = this.titleView;
            TextView subtitleView = this.subtitleView;
            TextView priceView = this.priceView;
            int iconHeight = sizes.coverCanvasWidth;
            int iconTop = sizes.gestureCanvasWidth;
            // A new width only prepares the views. It clears the measurement key, applies sp text
            // sizes (unit 2 is TypedValue.COMPLEX_UNIT_SP) and puts the text at top 0. Exact
            // positions wait for a later pass, after the text has been measured at its new size.
            if (previousWidth != width) {
                widthCache[0] = width;
                layoutCache[0] = null;
                titleView.setTextSize(2, sizes.textSize);
                subtitleView.setTextSize(2, sizes.spacing);
                priceView.setTextSize(2, sizes.minSize);
                int iconSize = sizes.coverCanvasWidth;
                // Centres the icon horizontally: a width of 1080 and an icon size of 400 give a
                // left edge of 340.
                int iconLeft = (width - iconSize) / 2;
                V2PreviewActivity.setFrameMargins(iconView, iconLeft, iconTop, iconSize, iconHeight);
                // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT.
                V2PreviewActivity.setFrameMargins(titleView, sideInsets, 0, textWidth, -2);
                V2PreviewActivity.setFrameMargins(subtitleView, sideInsets, 0, textWidth, -2);
                V2PreviewActivity.setFrameMargins(priceView, sideInsets, 0, textWidth, -2);
            } else if (titleView.getLayout() != null && subtitleView.getLayout() != null && priceView.getLayout() != null) {
                int[] measurementCacheKey = new int[13];
                float[] titleBounds = V2PreviewActivity.measureTextBounds(titleView);
                float[] subtitleBounds = V2PreviewActivity.measureTextBounds(subtitleView);
                float[] priceBounds = V2PreviewActivity.measureTextBounds(priceView);
                int minPriceMargin = UiStyles.dpToPx(activity, 12.0F);
                double rotatedWidth = priceBounds[2];
                double rotationRadians = Math.toRadians(priceView.getRotation());
                // The margin is half the vertical reach of the price's rotated width (the third
                // value from measureTextBounds), and never less than 12dp. A rotation of 30° and a
                // width of 200 give ceil(0.5 × 200 / 2) = 50, provided 12dp is under 50 px.
                int priceRotationMargin = Math.max(minPriceMargin, (int) Math.ceil(Math.abs(Math.sin(rotationRadians)) * rotatedWidth / 2.0));
                int titleHeight = titleView.getMeasuredHeight();
                int subtitleHeight = subtitleView.getMeasuredHeight();
                int priceHeight = priceView.getMeasuredHeight();
                // Float bounds go into the int key as raw bits, so they compare exactly with no
                // rounding; -0.0 and 0.0 therefore count as different.
                int titleLeft = Float.floatToIntBits(titleBounds[0]);
                int titleRight = Float.floatToIntBits(titleBounds[1]);
                int subtitleLeft = Float.floatToIntBits(subtitleBounds[0]);
                int subtitleRight = Float.floatToIntBits(subtitleBounds[1]);
                int priceLeft = Float.floatToIntBits(priceBounds[0]);
                int priceRight = Float.floatToIntBits(priceBounds[1]);
                measurementCacheKey[0] = width;
                measurementCacheKey[1] = height;
                measurementCacheKey[2] = titleHeight;
                measurementCacheKey[3] = subtitleHeight;
                measurementCacheKey[4] = priceHeight;
                measurementCacheKey[5] = titleLeft;
                measurementCacheKey[6] = titleRight;
                measurementCacheKey[7] = subtitleLeft;
                measurementCacheKey[8] = subtitleRight;
                measurementCacheKey[9] = priceLeft;
                measurementCacheKey[10] = priceRight;
                measurementCacheKey[11] = priceRotationMargin;
                measurementCacheKey[12] = sideInsets;
                // Recompute only when the measurements changed since the last pass.
                if (!Arrays.equals(layoutCache[0], measurementCacheKey)) {
                    // The key is stored before the work below, so a re-entrant pass caused by
                    // these changes sees it and stops if the measurements are unchanged.
                    layoutCache[0] = measurementCacheKey;
                    int titleNaturalHeight = titleView.getMeasuredHeight();
                    float titleMeasuredLeft = titleBounds[0];
                    float titleMeasuredRight = titleBounds[1];
                    int subtitleNaturalHeight = subtitleView.getMeasuredHeight();
                    float subtitleMeasuredLeft = subtitleBounds[0];
                    float subtitleMeasuredRight = subtitleBounds[1];
                    int priceNaturalHeight = priceView.getMeasuredHeight();
                    float priceCenterX = (priceBounds[0] + priceBounds[1]) / 2.0F;
                    int contentHeight = Math.max(0, height);
                    PreviewMetrics styleMetrics;
                    if (!reactStyle) {
                        styleMetrics = new PreviewMetrics(false, 0, 0, 0, 0, 0, 0, 0, contentHeight);
                    } else {
                        int safeTitleHeight = Math.max(0, titleNaturalHeight);
                        int safeSubtitleHeight = Math.max(0, subtitleNaturalHeight);
                        int safePriceHeight = Math.max(0, priceNaturalHeight);
                        int safePriceMargin = Math.max(0, priceRotationMargin);
                        int safeSideInsets = Math.max(0, sideInsets);
                        // Each text view's two bounds pass through AppHelpers.clampOrDefault
                        // together with the view height. Math.max then keeps the right bound at or
                        // above the left one, so the pair never inverts.
                        double safeTitleLeft = AppHelpers.clampOrDefault(titleMeasuredLeft, safeTitleHeight, 0.0);
                        double titleRightLimit = safeTitleHeight;
                        double safeTitleRight = Math.max(safeTitleLeft, AppHelpers.clampOrDefault(titleMeasuredRight, safeTitleHeight, titleRightLimit));
                        double safeSubtitleLeft = AppHelpers.clampOrDefault(subtitleMeasuredLeft, safeSubtitleHeight, 0.0);
                        double subtitleRightLimit = safeSubtitleHeight;
                        double safeSubtitleRight = Math.max(safeSubtitleLeft, AppHelpers.clampOrDefault(subtitleMeasuredRight, safeSubtitleHeight, subtitleRightLimit));
                        // Icon bottom in frame coordinates, from the icon top and height read from
                        // PreviewSizeMetrics before the width check.
                        double iconBottom = (double) iconTop + iconHeight;
                        int previewScale = sizes.width;
                        // The title goes at the lower of two positions: one centred on
                        // sizes.cardHeight, and one just below the icon with a gap of 4 per 360
                        // of preview width. For example, preview width 720 gives an 8-pixel gap.
                        double titleY = Math.max(sizes.cardHeight - (safeTitleLeft + safeTitleRight) / 2.0, iconBottom + 4.0 * previewScale / 360.0 - safeTitleLeft);
                        int safeTitleY = AppHelpers.roundToNonNegativeInt(titleY);
                        double subtitleMinY = titleRightLimit + safeTitleY;
                        // The subtitle goes at the lower of two positions: one centred on
                        // sizes.cardWidth, and one below the title with a gap of 22 per 424 of
                        // preview width (848 gives 44). It is also never placed above the title
                        // top plus the title height.
                        double subtitleY = Math.max(sizes.cardWidth - (safeSubtitleRight + safeSubtitleLeft) / 2.0, safeTitleY + safeTitleRight + 22.0 * previewScale / 424.0 - safeSubtitleLeft);
                        int safeSubtitleY = AppHelpers.roundToNonNegativeInt(Math.max(subtitleMinY, subtitleY));
                        // Content height is the lowest of the icon bottom, title bottom and
                        // subtitle bottom, plus 24 per 360 of preview width (720 gives 48),
                        // rounded up. The min/max/ceil chain saturates into int range, and a NaN
                        // ends as 0 because casting NaN to int gives 0.
                        int actualHeight = (int) Math.max(0.0, Math.min(2147483647.0, Math.ceil(24.0 * previewScale / 360.0 + Math.max(iconBottom, Math.max(subtitleMinY, safeSubtitleY + subtitleRightLimit)))));
                        double priceRightLimit = safePriceHeight;
                        double safePriceCenterX = AppHelpers.clampOrDefault(priceCenterX, safePriceHeight, priceRightLimit / 2.0);
                        float safePriceCenterY = (float) safePriceCenterX;
                        int safeViewHeight = Math.max(0, contentHeight);
                        int borderWidth = sizes.borderWidth;
                        IntTriple phoneLayout;
                        // A non-positive scale skips the phone geometry and keeps only the view
                        // height as the first value.
                        if (previewScale <= 0) {
                            phoneLayout = new IntTriple(safeViewHeight, 0, 0);
                        } else {
                            int safeActualHeight = Math.max(0, actualHeight);
                            int safePriceHeightForPhone = Math.max(0, safePriceHeight);
                            int safeBorderWidth = Math.max(0, borderWidth);
                            int safePriceMarginForPhone = Math.max(0, safePriceMargin);
                            int safeSideInsetsForPhone = Math.max(0, safeSideInsets);
                            double safeRatioX;
                            // When the price centre is not finite it falls back to half the price
                            // height. Otherwise it is clamped into the range 0 to the price
                            // height.
                            if (Float.isNaN(safePriceCenterY) || Float.isInfinite(safePriceCenterY)) {
                                safeRatioX = (double) safePriceHeightForPhone / 2.0;
                            } else {
                                safeRatioX = Math.max(0.0, Math.min((double) safePriceHeightForPhone, (double) safePriceCenterY));
                            }
                            double scaleUnit = (double) previewScale / 360.0;
                            // Top padding is the larger of 47.5 per 360 of preview width and the
                            // side inset plus half the border. Scale 720, inset 72 and border 10
                            // give max(95, 77) = 95.
                            double topPadding = Math.max(47.5 * scaleUnit, safeSideInsetsForPhone + safeBorderWidth / 2.0);
                            double bottomSpace = Math.max(129.0 * scaleUnit, topPadding + safePriceHeightForPhone - safeRatioX + safePriceMarginForPhone + safeBorderWidth / 2.0);
                            double contentTotalHeight = safeActualHeight + safePriceMarginForPhone;
                            // The total height is at least the scroll view height. Otherwise it is
                            // the content plus price margin, plus the price centre, plus the
                            // bottom space, rounded up.
                            double phoneHeightCandidate = Math.max(safeViewHeight, contentTotalHeight + safeRatioX + bottomSpace);
                            int phoneTotalHeight = (int) Math.max(0.0, Math.min(2147483647.0, Math.ceil(phoneHeightCandidate)));
                            int phoneContentHeight = phoneTotalHeight;
                            double phoneBottomTop = phoneContentHeight - bottomSpace - safeRatioX;
                            int phoneBottomTopInt = AppHelpers.roundToNonNegativeInt(phoneBottomTop);
                            int phoneContentTopInt = AppHelpers.roundToNonNegativeInt(contentTotalHeight);
                            // The bottom block's top is measured up from the total height, but it
                            // is never placed above the end of the content.
                            int safePhoneBottomTop = Math.max(phoneBottomTopInt, phoneContentTopInt);
                            double phoneContentBottom = safePhoneBottomTop + safePriceHeightForPhone + safePriceMarginForPhone;
                            int phoneContentBottomInt = AppHelpers.roundToNonNegativeInt(phoneContentHeight - topPadding - safeBorderWidth / 2.0);
                            int phoneBottomContentInt = AppHelpers.roundToNonNegativeInt(phoneContentBottom);
                            int safePhoneContentBottom = Math.max(phoneContentBottomInt, phoneBottomContentInt);
                            // The image reaches at least the content bottom plus the border and
                            // side inset, and is never shorter than the total height.
                            double phoneBottomImageBottom = Math.max(phoneContentHeight, safePhoneContentBottom + safeBorderWidth + safeSideInsetsForPhone);
                            int phoneBottomImageBottomInt = (int) Math.max(0.0, Math.min(2147483647.0, Math.ceil(phoneBottomImageBottom)));
                            double phonePriceAvailableWidth = previewScale - safeSideInsetsForPhone * 2.0;
                            double phonePriceMaxWidth = Math.max(0.0, phonePriceAvailableWidth);
                            double priceCandidateWidth = Math.min(94.0 * scaleUnit, phonePriceMaxWidth);
                            int priceMaxWidth = AppHelpers.roundToNonNegativeInt(priceCandidateWidth);
                            double priceSlotOffset = (previewScale - priceMaxWidth) / 2.0;
                            int priceSlotLeft = AppHelpers.roundToNonNegativeInt(priceSlotOffset);
                            // The triple holds the image bottom, the bottom block top and the
                            // content bottom, which are read below as first, second and third.
                            phoneLayout = new IntTriple(phoneBottomImageBottomInt, safePhoneBottomTop, safePhoneContentBottom);
                        }
                        double priceDistanceRight = previewScale * 33.0 / 424.0;
                        double priceRemainingHeight = Math.max(0.0, priceRightLimit - priceDistanceRight);
                        double priceRatioY = priceRemainingHeight / 2.0;
                        // The price top starts from the bottom block top plus the price centre. It
                        // adds half of whatever price height exceeds 33 per 424 of preview width,
                        // then subtracts 3.5 per 424. Scale 424, price height 60, top 500 and
                        // centre 30 give 13.5 + 500 + 30 - 3.5 = 540.
                        int priceSlotTop = AppHelpers.roundToNonNegativeInt(priceRatioY + (phoneLayout.second + safePriceCenterX - previewScale * 3.5 / 424.0));
                        int priceSlotBottom = (int) Math.max(0.0, Math.min(2147483647.0, Math.ceil((double) priceSlotTop + sizes.gapWidth + safePriceMargin)));
                        // The final total covers both the phone layout's image bottom and the
                        // price slot bottom plus the border and side inset.
                        int phoneActualHeight = Math.max(phoneLayout.third, priceSlotBottom);
                        int phoneActualFinalHeight = (int) Math.max(0.0, Math.min(2147483647.0, Math.ceil((double) phoneActualHeight + borderWidth + safeSideInsets)));
                        int phoneTotalFinalHeight = Math.max(phoneLayout.first, phoneActualFinalHeight);
                        int safeBorderRadius = sizes.borderWidth;
                        int phonePriceSlotLeft = phoneLayout.second;
                        int phonePriceSlotTop = sizes.gapWidth;
                        styleMetrics = new PreviewMetrics(true, safeTitleY, safeSubtitleY, phonePriceSlotLeft, priceSlotTop, phonePriceSlotTop, phoneActualHeight, safeBorderRadius, phoneTotalFinalHeight);
                    }
                    PreviewMetrics layout = styleMetrics;
                    // Only a valid result touches the views. The minimum height and image height
                    // are written only when they differ, so an unchanged pass requests no further
                    // layout.
                    if (layout.valid) {
                        View frameView = frame;
                        int minimumHeight = frameView.getMinimumHeight();
                        int layoutTotalHeight = layout.totalHeight;
                        if (minimumHeight != layoutTotalHeight) {
                            frameView.setMinimumHeight(layoutTotalHeight);
                        }
                        View imageView = this.imageView;
                        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        if (imageParams.height != layoutTotalHeight) {
                            imageParams.height = layoutTotalHeight;
                            imageView.setLayoutParams(imageParams);
                        }
                        V2PreviewActivity.setFrameMargins(titleView, sideInsets, layout.titleTop, textWidth, -2);
                        V2PreviewActivity.setFrameMargins(subtitleView, sideInsets, layout.subtitleTop, textWidth, -2);
                        V2PreviewActivity.setFrameMargins(priceView, sideInsets, layout.priceTop, textWidth, -2);
                        V2PreviewActivity.setFrameMargins(bottomView, sizes.offsetX, layout.bottomTop, sizes.textAreaWidth, layout.bottomHeight);
                        int footerWidth = sizes.stageWidth;
                        // The footer is centred on the stage width: a width of 1080 and a stage
                        // width of 900 give a left edge of 90.
                        int footerLeft = (width - footerWidth) / 2;
                        V2PreviewActivity.setFrameMargins(footerView, footerLeft, layout.footerTop, footerWidth, layout.footerHeight);
                    }
                }
            }
        }
    }
}
