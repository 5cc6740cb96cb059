/*
 * Keeps the video_result page's proportional layout in step with the card width on each layout
 * change of the view it listens to. A pass first sets the result area's height, restyles the three
 * step rows when the width differs from the cached one, and aligns each row's children on one
 * line. It then builds a key from widths and measured heights. Only when that key differs from the
 * cached one does it place the stage children, rows, two connectors, footer, and the result area
 * and bottom bar margins. Layout params are reassigned only when a value differs.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

/* video_result 页的布局监听：按内容宽度等比设置结果区、3 行步骤行、stageFrame、状态连接线和底栏的尺寸与间距。
   lastState 缓存上一次的测量结果，未变化时不再重复设置。 */
public final class PreviewLayoutListener3 implements View.OnLayoutChangeListener {
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final VideoPreviewView resultView;
    /**
     * One-element holder: slot 0 keeps the card width the rows were last styled for, so icons,
     * badges and backgrounds are rebuilt only when it changes.
     */
    public final int[] widths;
    /**
     * Three step rows whose children 0, 1 and 2 are the icon slot, the text block and the dot; a
     * row tagged Boolean.TRUE is drawn as the active one.
     */
    public final LinearLayout[] rows;
    public final FrameLayout stageFrame;
    /**
     * One-element holder: slot 0 keeps the last layout key, and a matching key ends the pass
     * before the stage, rows and connectors are repositioned.
     */
    public final String[] lastState;
    /**
     * Two connector views; marker i spans the gap between row i and row i+1.
     */
    public final View[] markers;
    public final FrameLayout footer;
    public final LinearLayout bottomBar;

    public PreviewLayoutListener3(V2PreviewActivity activity, LinearLayout container, VideoPreviewView resultView,
                                  int[] widths, LinearLayout[] rows, FrameLayout stageFrame,
                                  String[] lastState, View[] markers,
                                  FrameLayout footer, LinearLayout bottomBar) {
        this.activity = activity;
        this.container = container;
        this.resultView = resultView;
        this.widths = widths;
        this.rows = rows;
        this.stageFrame = stageFrame;
        this.lastState = lastState;
        this.markers = markers;
        this.footer = footer;
        this.bottomBar = bottomBar;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Stops if the activity has moved to another page or content layout, is closing, or the
        // result view has left this container, so a late callback leaves those views alone.
        if (activity.contentLayout != container
                || !"video_result".equals(activity.currentPage)
                || activity.isFinishing()
                || activity.isDestroyed()
                || resultView.getParent() != container) {
            return;
        }
        // 优先用 resultView 自身宽度，未布局时退回 container 的内容宽
        int cardContentWidth = container.getWidth()
                - container.getPaddingLeft() - container.getPaddingRight();
        int resultWidth = resultView.getWidth();
        if (resultWidth > 0) {
            cardContentWidth = resultWidth;
        }
        // Height follows width: a 700 px card gives round(700 × 0.78571427) = 550 px, while a
        // non-positive width yields 0 and the height is left unchanged.
        int resultHeightExpected = Math.round(Math.max(0, cardContentWidth) * 0.78571427f);
        ViewGroup.LayoutParams resultContainerLp = resultView.getLayoutParams();
        if (resultHeightExpected > 0 && resultContainerLp.height != resultHeightExpected) {
            resultContainerLp.height = resultHeightExpected;
            resultView.setLayoutParams(resultContainerLp);
        }
        LinearLayout[] rowViews = rows;
        int[] stateWidths = widths;
        // 宽度变化时才重算 3 行的图标、徽标与内边距
        if (cardContentWidth > 0 && stateWidths[0] != cardContentWidth) {
            stateWidths[0] = cardContentWidth;
            for (int r = 0; r < 3; r++) {
                LinearLayout rowView = rowViews[r];
                if (cardContentWidth <= 0) continue;
                FrameLayout iconSlot = (FrameLayout) rowView.getChildAt(0);
                // Each icon slot also carries the width it was styled for as its tag, so a row
                // already styled for this width is skipped.
                if (java.util.Objects.equals(cardContentWidth, iconSlot.getTag())) continue;
                iconSlot.setTag(cardContentWidth);
                boolean active = Boolean.TRUE.equals(rowView.getTag());
                int[] values = V2PreviewActivity.computeProportionalSizes(cardContentWidth);
                int dpIconSize = active ? values[6] : values[2];
                int innerGap = values[2];
                int titleSize = values[3];
                // The icon's center lands at innerGap/2 + titleSize from the row start: with
                // values[2]=20, values[3]=30 and an inactive 20 px icon, paddingStart = round(10 +
                // 30 − 10) = 30.
                int paddingStart = Math.max(0, Math.round(innerGap / 2f + titleSize - dpIconSize / 2f));
                // paddingStart + icon + paddingEnd sums to titleSize + values[2] + values[4]
                // unless clamped, so the text begins at the same offset for any icon size; with
                // values[4]=10 the example gives 30 + 20 + 10 − 30 − 20 = 10.
                int paddingEnd = Math.max(0, titleSize + values[2] + values[4] - paddingStart - dpIconSize);
                int badgeSize = active ? values[1] : values[0];
                final int[] paddedArray = new int[]{
                        dpIconSize, paddingStart, paddingEnd, badgeSize, innerGap
                };
                int iconSize = paddedArray[0];
                int topSize = paddedArray[3];
                // End padding is zeroed; the gap between icon and text comes from the text block's
                // start margin set below.
                rowView.setPaddingRelative(paddedArray[1], rowView.getPaddingTop(), 0, rowView.getPaddingBottom());
                LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) iconSlot.getLayoutParams();
                if (iconLayoutParams.width != iconSize || iconLayoutParams.height != iconSize) {
                    iconLayoutParams.width = iconSize;
                    iconLayoutParams.height = iconSize;
                    iconSlot.setLayoutParams(iconLayoutParams);
                }
                // 选中行：径向渐变的外圈光晕，再叠一层透明内环描边
                LayerDrawable rowBg;
                if (active) {
                    int ringInner = paddedArray[4];
                    int ambientSize = Math.max(0, iconSize);
                    // The ring is no larger than the icon or values[2], and its stroke is
                    // ringSize/30 rounded, at least 1 px.
                    int ringSize = Math.max(0, Math.min(ambientSize, ringInner));
                    GradientDrawable ambient = new GradientDrawable();
                    ambient.setShape(GradientDrawable.OVAL);
                    ambient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                    ambient.setGradientCenter(0.5f, 0.5f);
                    ambient.setGradientRadius(Math.max(1f, ambientSize / 2f));
                    ambient.setColors(new int[]{
                            Color.argb(95, 255, 113, 149),
                            Color.TRANSPARENT
                    });
                    GradientDrawable cleanRing = new GradientDrawable();
                    cleanRing.setShape(GradientDrawable.OVAL);
                    cleanRing.setColor(Color.TRANSPARENT);
                    cleanRing.setStroke(Math.max(1, Math.round(ringSize / 30f)),
                            Color.argb(165, 255, 110, 147));
                    rowBg = new LayerDrawable(new Drawable[]{ambient, cleanRing});
                    int ringOuterStart = Math.max(0, Math.round((ambientSize - ringSize) / 2f));
                    // Layer 1 is inset equally by half the size difference, so the ring is
                    // centered in the glow; icon 40 and ring 20 give insets of 10.
                    rowBg.setLayerInset(1, ringOuterStart, ringOuterStart, ringOuterStart, ringOuterStart);
                } else {
                    // A null background clears any glow left from when this row was active.
                    rowBg = null;
                }
                iconSlot.setBackground(rowBg);
                View badge = (ImageView) iconSlot.getChildAt(0);
                FrameLayout.LayoutParams badgeLayoutParams = (FrameLayout.LayoutParams) badge.getLayoutParams();
                if (badgeLayoutParams.width != topSize || badgeLayoutParams.height != topSize) {
                    badgeLayoutParams.width = topSize;
                    badgeLayoutParams.height = topSize;
                    badge.setLayoutParams(badgeLayoutParams);
                }
                // Badge padding is a quarter of its size, e.g. 7 px for a 28 px badge.
                int badgePadding = Math.round(0.25f * topSize);
                badge.setPadding(badgePadding, badgePadding, badgePadding, badgePadding);
                // 粉色渐变圆底；选中行额外加白色描边
                int badgeFill = Color.rgb(255, 108, 134);
                int badgeFillEnd = Color.rgb(254, 95, 125);
                GradientDrawable badgeStrokeDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{badgeFill, badgeFillEnd});
                badgeStrokeDrawable.setShape(GradientDrawable.OVAL);
                if (active) {
                    // Outline width is topSize/24 rounded, at least 1 px, e.g. 2 px for a 48 px
                    // badge.
                    badgeStrokeDrawable.setStroke(Math.max(1, Math.round(topSize / 24f)),
                            Color.argb(235, 255, 255, 255));
                }
                badge.setBackground(badgeStrokeDrawable);
                View textWrap = rowView.getChildAt(1);
                LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) textWrap.getLayoutParams();
                // paddingEnd from above becomes the text block's start margin, which fixes where
                // the text begins.
                if (textLayoutParams.getMarginStart() != paddedArray[2]) {
                    textLayoutParams.setMarginStart(paddedArray[2]);
                    rowView.getChildAt(1).setLayoutParams(textLayoutParams);
                }
            }
            // The overlay background is rebuilt once per width change, not once per row.
            activity.overlayLayout.setBackground(UiStyles.createAmbientBackground(cardContentWidth));
        }
        // Stage children 1 and 2 are measured against the current width before their heights are
        // read.
        V2PreviewActivity.remeasureToWidth(stageFrame.getChildAt(1));
        V2PreviewActivity.remeasureToWidth(stageFrame.getChildAt(2));
        int resultTextHeight1 = stageFrame.getChildAt(1).getMeasuredHeight();
        int resultTextHeight2 = stageFrame.getChildAt(2).getMeasuredHeight();
        // Until the card, the stage and both stage texts have positive sizes the pass ends here,
        // and a later layout change tries again.
        if (cardContentWidth <= 0 || stageFrame.getWidth() <= 0 || resultTextHeight1 <= 0 || resultTextHeight2 <= 0) {
            return;
        }
        // 第一步：每行内图标、文字块、状态点按文字中心线对齐，得出行高与锚点
        int[] rowSy2 = new int[3];
        int[] rowDp = new int[3];
        float[] rowAy = new float[3];
        StringBuilder stateKey = new StringBuilder();
        stateKey.append(cardContentWidth).append(':').append(stageFrame.getWidth()).append(':').append(resultTextHeight1).append(':').append(resultTextHeight2);

        int[] sizing = V2PreviewActivity.computeProportionalSizes(cardContentWidth);
        for (int i = 0; i < 3; i++) {
            LinearLayout textWrapper = (LinearLayout) rowViews[i].getChildAt(1);
            // Each row's text block is remeasured first; a row whose heading or block has no
            // height yet ends the whole pass.
            V2PreviewActivity.remeasureToWidth(textWrapper);
            TextView rowText = (TextView) textWrapper.getChildAt(0);
            if (rowText.getMeasuredHeight() <= 0 || textWrapper.getMeasuredHeight() <= 0) {
                return;
            }
            float ty1 = V2PreviewActivity.getTextCenterY(rowText);

            View iconCont = rowViews[i].getChildAt(0);
            LinearLayout textWrapLayout = (LinearLayout) rowViews[i].getChildAt(1);
            TextView headingText = (TextView) textWrapLayout.getChildAt(0);
            int iconHeight = iconCont.getLayoutParams().height;
            int heading = headingText.getMeasuredHeight();
            int textContainH = textWrapLayout.getMeasuredHeight();
            int dotHeight = rowViews[i].getChildAt(2).getMeasuredHeight();
            float ty1_pack = V2PreviewActivity.getTextCenterY(headingText);
            int iconBox = Math.max(0, iconHeight);
            int textBox = Math.max(0, textContainH);
            int dotBox = Math.max(0, dotHeight);
            // The heading's text center is clamped into the heading's height; the shared line then
            // sits at least half the icon and half the dot below the row top.
            float textCenter = Math.max(0f, Math.min(Math.max(0, heading), ty1_pack));
            float iconHalf = iconBox / 2f;
            float anchor = Math.max(iconHalf, textCenter);
            float dotHalf = dotBox / 2f;
            // Example: icon 40, heading center 12, text block 30 and dot 8 give iconTop 0, line at
            // 20, textTop 8, dotTop 16 and row height max(40, 38, 24) = 40.
            int m_iconTop = Math.max(0, Math.round(Math.max(anchor, dotHalf) - iconHalf));
            float lineY = m_iconTop + iconHalf;
            int m_textTop = Math.max(0, Math.round(lineY - textCenter));
            int m_dotTop = Math.max(0, Math.round(lineY - dotHalf));
            final int[] packResult = new int[]{
                    m_iconTop, m_textTop, m_dotTop,
                    Math.max(iconBox + m_iconTop, Math.max(textBox + m_textTop, dotBox + m_dotTop))
            };
            int u = packResult[3];
            for (int vi = 0; vi < 3; vi++) {
                View child = rowViews[i].getChildAt(vi);
                LinearLayout.LayoutParams cLp = (LinearLayout.LayoutParams) child.getLayoutParams();
                if (cLp.topMargin != packResult[vi]) {
                    cLp.topMargin = packResult[vi];
                    child.setLayoutParams(cLp);
                }
            }
            rowSy2[i] = u;
            LinearLayout.LayoutParams textWrapLp = (LinearLayout.LayoutParams) rowViews[i].getChildAt(0).getLayoutParams();
            // The anchor is read back from the icon slot (child 0): half its height plus its top
            // margin, which is the shared line's y inside the row.
            rowAy[i] = (float) textWrapLp.height / 2f + (float) textWrapLp.topMargin;
            // rowDp uses sizing[2] for the active row and sizing[0] otherwise; half of it is kept
            // clear above and below an anchor when placing connectors.
            rowDp[i] = Boolean.TRUE.equals(rowViews[i].getTag()) ? sizing[2] : sizing[0];
            // The key combines the widths with each row's measured heights, text center, packed
            // height and anchor.
            stateKey.append(':').append(rowText.getMeasuredHeight())
                    .append(':').append(ty1)
                    .append(':').append(textWrapper.getMeasuredHeight())
                    .append(':').append(rowViews[i].getChildAt(2).getMeasuredHeight())
                    .append(':').append(rowSy2[i])
                    .append(':').append(rowAy[i]);
        }

        String cacheKey = stateKey.toString();
        // Same key as the last pass: the stage, rows, connectors and margins below are left as
        // they were, while the step-one margins above have already been applied.
        if (cacheKey.equals(lastState[0])) {
            return;
        }
        lastState[0] = cacheKey;

        // 第二步：stageFrame 内 3 个子视图按宽度比例定位，并得出 stageFrame 高度
        int stageH;
        if (cardContentWidth <= 0) {
            stageH = stageFrame.getMeasuredHeight();
        } else {
            int[] stageTops = new int[4];
            View tc = (TextView) stageFrame.getChildAt(1);
            View prg = (TextView) stageFrame.getChildAt(2);
            int h1 = tc.getMeasuredHeight();
            int h2 = prg.getMeasuredHeight();
            int chartSizePx = UiStyles.dpToPx(this.activity, 48.0f);
            int textGapPx = UiStyles.dpToPx(this.activity, 6.0f);
            int stageWidth = Math.max(0, cardContentWidth);
            int textH1 = Math.max(0, h1);
            int textH2 = Math.max(0, h2);
            int chartSize = Math.max(0, chartSizePx);
            int textGap = Math.max(0, textGapPx);
            float chartHalf = chartSize / 2f;
            float stageScale = stageWidth;
            // Card 532, chart 48 px, gap 6 px: chart center max(24, 40) = 40 gives top 16; 20 px
            // texts centered at 88 and 140 get tops 78 and 130, the second kept at least 78 + 20 +
            // 6; stage height max(64, 150) = 150.
            stageTops[0] = Math.max(0, Math.round(Math.max(chartHalf, 0.075187966f * stageScale) - chartHalf));
            stageTops[1] = Math.max(0, Math.round(0.16541353f * stageScale - textH1 / 2f));
            stageTops[2] = Math.max(Math.max(0, Math.round(stageScale * 0.2631579f - textH2 / 2f)),
                    textH1 + stageTops[1] + textGap);
            stageTops[3] = Math.max(chartSize + stageTops[0], textH2 + stageTops[2]);
            for (int k = 0; k < 3; k++) {
                View child = stageFrame.getChildAt(k);
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) child.getLayoutParams();
                final int targetMarginStart;
                // Card 532, stage 572 and a 48 px wide child give round(18 + 20 − 24) = 14 for its
                // start margin.
                if (k == 0) {
                    // 第一个子视图水平位置也按比例计算，其余保持原 marginStart
                    targetMarginStart = Math.max(0, Math.round(
                            cardContentWidth * 0.033834588f
                            + (stageFrame.getWidth() - cardContentWidth) / 2f
                            - flp.width / 2f));
                } else {
                    targetMarginStart = flp.getMarginStart();
                }
                if (flp.topMargin != stageTops[k] || (k == 0 && flp.getMarginStart() != targetMarginStart)) {
                    flp.topMargin = stageTops[k];
                    if (k == 0) {
                        flp.setMarginStart(targetMarginStart);
                    }
                    child.setLayoutParams(flp);
                }
            }
            ViewGroup.LayoutParams sheetSlp = stageFrame.getLayoutParams();
            // The stage height is the greater of the chart's bottom and the second text's bottom.
            if (sheetSlp.height != stageTops[3]) {
                sheetSlp.height = stageTops[3];
                stageFrame.setLayoutParams(sheetSlp);
            }
            stageH = stageTops[3];
        }
        // 第三步：3 行的纵向位置、行间连接线、footer 高度及下方间距
        int sheet3Scale = UiStyles.dpToPx(activity, 3.0f);
        int stItemGap = UiStyles.dpToPx(activity, 2.0f);
        int sheetRowFloor = UiStyles.dpToPx(activity, 32.0f);
        int scaleWidth = Math.max(0, cardContentWidth);
        int stageBottom = Math.max(0, stageH);
        int rowFloor = Math.max(0, sheetRowFloor);
        float scale = scaleWidth;
        // [0..2] 行顶，[3,4] / [5,6] 两段连接线的顶与高，[7] footer 高，[8] 结果区上边距，[9] 底栏上边距
        int[] offsets = new int[10];
        // Bottom bar spacing is 0.12781955 of the width (68 px for a 532 px card), but never below
        // 32 dp.
        offsets[9] = Math.max(rowFloor, Math.round(0.12781955f * scale));
        int[] rowHeights = new int[3];
        float[] rowAnchors = new float[3];
        float[] anchorYs = new float[3];
        for (int i = 0; i < 3; i++) {
            rowHeights[i] = Math.max(0, rowSy2[i]);
            // Each row's anchor is clamped into its own height.
            rowAnchors[i] = Math.min(rowHeights[i], Math.max(0f, rowAy[i]));
        }
        float stageBottomF = stageBottom;
        // Anchors are counted from the stage top, row top margins from the stage bottom: card 532,
        // stage 150 and first anchor 20 give a target of max(202, 170) = 202 and a margin of
        // round(202 − 20) − 150 = 32.
        float anchorTarget = Math.max(0.37969926f * scale, rowAnchors[0] + stageBottomF);
        offsets[0] = Math.max(0, Math.round(anchorTarget - rowAnchors[0]) - stageBottom);
        anchorYs[0] = offsets[0] + stageBottom + rowAnchors[0];
        for (int i = 1; i < 3; i++) {
            // The target moves down by 54/266 and then 57/266 of the width (108 and 114 px for
            // 532); wanted is pushed lower when the previous row's part below its anchor, this
            // row's anchor and the item gap would not fit.
            anchorTarget += (i == 1 ? 54f : 57f) / 266f * scale;
            int prev = i - 1;
            float wanted = Math.max(anchorTarget,
                    anchorYs[prev] + rowHeights[prev] - rowAnchors[prev] + rowAnchors[i] + Math.max(0, stItemGap));
            int prevBottom = offsets[prev] + rowHeights[prev];
            // The top margin also stays at least the item gap below the previous row's bottom.
            offsets[i] = Math.max(Math.max(0, stItemGap) + prevBottom,
                    Math.round(wanted - rowAnchors[i]) - stageBottom);
            anchorYs[i] = offsets[i] + stageBottom + rowAnchors[i];
        }
        for (int i = 0; i < 2; i++) {
            int slotIdx = i == 0 ? 3 : 5;
            float lineTop = anchorYs[i] - stageBottomF;
            // Connector i starts half of rowDp[i] plus 3 dp below row i's anchor, and ends half of
            // rowDp[i+1] above row i+1's anchor; only the first connector also keeps a 3 dp gap at
            // its end.
            offsets[slotIdx] = Math.max(0,
                    Math.round(Math.max(0, rowDp[i]) / 2f + lineTop + Math.max(0, sheet3Scale)));
            int endGap = i == 1 ? 0 : Math.max(0, sheet3Scale);
            // Height is end minus start, clamped to 0 when the rows are too close.
            offsets[slotIdx + 1] = Math.max(0,
                    Math.max(0, Math.round(anchorYs[i + 1] - stageBottomF - Math.max(0, rowDp[i + 1]) / 2f - endGap))
                            - offsets[slotIdx]);
        }
        // The footer ends exactly at the third row's bottom.
        offsets[7] = offsets[2] + rowHeights[2];
        // The result area's top margin places it 0.18609023 × width below the third anchor (99 px
        // for a 532 px card), less what the footer already spans, clamped at 0.
        offsets[8] = Math.max(0, Math.round(scale * 0.18609023f + anchorYs[2]) - stageBottom - offsets[7]);
        for (int i = 0; i < 3; i++) {
            View rowView_ = rowViews[i];
            int top_ = offsets[i];
            int height_ = rowSy2[i];
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) rowView_.getLayoutParams();
            // Row height is forced to the packed height from step one, so the anchors computed
            // above stay valid.
            if (flp.topMargin != top_ || flp.height != height_) {
                flp.topMargin = top_;
                flp.height = height_;
                rowView_.setLayoutParams(flp);
            }
        }
        for (int i = 0; i < 2; i++) {
            int slotIdx = i == 0 ? 3 : 5;
            View dot = markers[i];
            int lineTop = offsets[slotIdx];
            int lineHeight = offsets[slotIdx + 1];
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) dot.getLayoutParams();
            if (flp.topMargin != lineTop || flp.height != lineHeight) {
                flp.topMargin = lineTop;
                flp.height = lineHeight;
                dot.setLayoutParams(flp);
            }
            // 连接线水平居中于所在行的图标
            LinearLayout rowView = rowViews[i];
            View slot = (FrameLayout) rowView.getChildAt(0);
            // Skipped while the slot width is not a positive pixel value; padding 30, a 40 px slot
            // and a 2 px line give a start margin of round(20 + 30 − 1) = 49.
            if (slot.getLayoutParams().width > 0) {
                FrameLayout.LayoutParams dotLp = (FrameLayout.LayoutParams) dot.getLayoutParams();
                int paddingStart = rowView.getPaddingStart();
                int slotWidth = slot.getLayoutParams().width;
                int dotWidth = dotLp.width;
                float startEdge = Math.max(0, paddingStart);
                int targetStart = Math.max(0,
                        Math.round(Math.max(0, slotWidth) / 2f + startEdge - Math.max(0, dotWidth) / 2f));
                if (dotLp.getMarginStart() != targetStart) {
                    dotLp.setMarginStart(targetStart);
                    dot.setLayoutParams(dotLp);
                }
            }
        }
        int cs = offsets[7];
        ViewGroup.LayoutParams footerSlp = footer.getLayoutParams();
        if (footerSlp.height != cs) {
            footerSlp.height = cs;
            footer.setLayoutParams(footerSlp);
        }
        int chBlk = offsets[8];
        LinearLayout.LayoutParams flpOut = (LinearLayout.LayoutParams) resultView.getLayoutParams();
        // Bottom margin is reset to 0, so only the computed top margin sets the spacing.
        if (flpOut.topMargin != chBlk || flpOut.bottomMargin != 0) {
            flpOut.topMargin = chBlk;
            flpOut.bottomMargin = 0;
            resultView.setLayoutParams(flpOut);
        }
        int spDelta = offsets[9];
        LinearLayout.LayoutParams tbP = (LinearLayout.LayoutParams) bottomBar.getLayoutParams();
        // The bottom bar likewise keeps only the computed top margin.
        if (tbP.topMargin != spDelta || tbP.bottomMargin != 0) {
            tbP.topMargin = spDelta;
            tbP.bottomMargin = 0;
            bottomBar.setLayoutParams(tbP);
        }
    }
}
