/*
 * Runs one of nine jobs for the knowledge-upload, favorites, article-list, asset-image,
 * import-result, registration and growth-points screens, chosen by taskType when run() is called.
 * Each constructor stores an activity plus up to four arguments in generic Object slots, and run()
 * casts them back in the order its matching case expects, so a slot holding the wrong type fails
 * with ClassCastException. Case 0 and the default case make blocking calls and hand their results
 * to the main thread through runOnUiThread or toastOnUiThread. Most of the other cases build or
 * rescale views and first check that the activity, page, layout or session they were created for
 * is still current. Several cases read and write fields of V2PreviewActivity, such as currentPage,
 * contentLayout, prefs and lastRequestMillis.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.ApiClient;
import app.ui.AppHelpers;
import app.ui.FileTypeUtils;
import app.ui.FrameClickForwarder;
import app.ui.GestureState;
import app.ui.NavigationClickListener;
import app.ui.PreviewActionClickListener;
import app.ui.PreviewLayoutConsumer2;
import app.ui.PreviewLoadTask;
import app.ui.PreviewStatusTask;
import app.ui.RegisterClickListener;
import app.ui.AuthPrefs;
import app.ui.TextLayoutSizer;
import app.ui.UiStyles;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.R;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so the same object can be handed to a queue, runOnUiThread or View.post.
 * Every field is final and set only in a constructor, so a task's inputs are fixed once it is
 * built.
 */
public final class PreviewTask implements Runnable {
    /**
     * Selects the switch branch in run(). Values 0 to 7 have their own cases, and every other
     * value falls through to the growth-points fetch in the default branch.
     */
    public final int taskType;
    /**
     * The four Object slots carry per-type arguments whose meaning depends on taskType. The slot
     * names do not follow argument order: each constructor, and each caller of the generic
     * constructor, must put values where the matching case in run() casts them.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object fourthArg;
    public final Object thirdArg;
    /**
     * In run() this is cast to BusinessToolsActivity for case 0 and to V2PreviewActivity for all
     * other cases, so the activity must match the chosen type.
     */
    public final Activity activity;

    // type 7
    public PreviewTask(V2PreviewActivity activity, LinearLayout registerLayout, String nickname, String email, String ticket) {
        // Case 7 reads nickname, email and ticket from firstArg, secondArg and thirdArg and the
        // layout from fourthArg, so this assignment order must stay in step with that case.
        this.taskType = 7;
        this.activity = activity;
        this.fourthArg = registerLayout;
        this.firstArg = nickname;
        this.secondArg = email;
        this.thirdArg = ticket;
    }

    // type 3
    public PreviewTask(V2PreviewActivity activity, LinearLayout contentLayout, FrameLayout imageContainer, String accessToken, Bitmap bitmap) {
        this.taskType = 3;
        this.activity = activity;
        this.secondArg = contentLayout;
        this.thirdArg = imageContainer;
        // The token lands in firstArg, which case 3 compares with the token currently saved in
        // prefs before it shows the bitmap.
        this.firstArg = accessToken;
        this.fourthArg = bitmap;
    }

    // any other type, passed explicitly
    public PreviewTask(V2PreviewActivity activity, Object first, Object second, Object third, Object fourth, int type) {
        // The caller must place each value in the slot the chosen case casts. For example, type 4
        // expects a token, a header layout, a list container and a JSONArray, and type 5 expects a
        // token, a layout, a Button and an ApiResponse.
        this.taskType = type;
        this.activity = activity;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
        this.fourthArg = fourth;
    }

    // type 0
    public PreviewTask(BusinessToolsActivity businessToolsActivity, String fileName, String mimeType, byte[] fileData, String industry) {
        // The industry goes in thirdArg and the data in fourthArg, matching case 0.
        this.taskType = 0;
        // Only case 0 casts the activity to BusinessToolsActivity, so this constructor fits type 0
        // alone.
        this.activity = businessToolsActivity;
        this.firstArg = fileName;
        this.secondArg = mimeType;
        this.fourthArg = fileData;
        this.thirdArg = industry;
    }

    @Override
    public final void run() {
        // Every case ends in return. The default branch also handles any type not listed, so an
        // unexpected type value attempts the growth fetch rather than doing nothing.
        switch (taskType) {
            case 0:
                BusinessToolsActivity mainActivity = (BusinessToolsActivity) this.activity;
                String fileName = (String)this.firstArg;
                String industry = (String)this.thirdArg;
                byte[] fileData = (byte[])this.fourthArg;
                String mimeTypeArg = (String)this.secondArg;
                try {
                    String mimeType = mimeTypeArg != null ? mimeTypeArg : "application/octet-stream"; // Determine MIME type or use default

                    // The result carries an HTTP-style code plus isSuccess() and errorMessage(),
                    // which the checks below rely on.
                    HttpResult result = mainActivity.uploadKnowledge(fileName, mimeType, fileData, industry);

                    // A 401 triggers at most one retry, and only when refreshSession() reports
                    // success. If the retry is also rejected, it falls through to the failure
                    // check below like any other error.
                    if (result.code == 401 && mainActivity.refreshSession()) {
                        // If Unauthorized, try to refresh session and retry upload
                        result = mainActivity.uploadKnowledge(fileName, mimeType, fileData, industry);
                    }

                    if (!result.isSuccess()) { // Check if upload was successful
                        // Throwing here routes server-side failures into the same catch block as
                        // thrown exceptions, so both end in the one failure toast.
                        throw new IllegalStateException(result.errorMessage());
                    }

                    mainActivity.runOnUiThread(new BackgroundTask3(mainActivity, 5)); // Success UI update
                } catch (Exception e) {
                    // All UI work in this case goes through toastOnUiThread or runOnUiThread,
                    // which lets the task run off the main thread.
                    mainActivity.toastOnUiThread("资料入库失败：" + BusinessToolsActivity.errorMessage(e));
                }
                return;
            case 1:
                V2PreviewActivity mainActivity1 = (V2PreviewActivity) this.activity;
                LinearLayout contentLayout = (LinearLayout)this.firstArg;
                float[] scaleOut = (float[])this.secondArg;
                ArrayList<GestureState> availableWidth = (ArrayList)this.thirdArg;
                // Does nothing unless the layout is still the activity's current content layout
                // and the member center page is showing, so a task queued for a page that has
                // since been replaced leaves the views alone.
                if (contentLayout == mainActivity1.contentLayout &&
                        "member_center".equals(mainActivity1.currentPage)) {
                    // The width is converted from pixels to dp before scaling. For example, 1080
                    // px at density 3.0 gives 360 dp, which is passed to scaleForWidth.
                    float scaleFactor = V2PreviewActivity.scaleForWidth(contentLayout.getWidth() / mainActivity1.getResources().getDisplayMetrics().density);
                    // One-element array used as an out parameter, so the caller can read the scale
                    // chosen by this pass.
                    scaleOut[0] = scaleFactor;
                    for (GestureState oval : availableWidth) {
                        View child = oval.view;
                        ViewGroup.LayoutParams params = child.getLayoutParams();
                        // Only positive base sizes are scaled. For example, a base width of 100 at
                        // scale 0.9 becomes 90. Zero and negative values, such as the MATCH_PARENT
                        // and WRAP_CONTENT constants, are passed through unchanged.
                        params.width = (oval.pointerIndex > 0) ? Math.round((float) oval.pointerIndex * scaleFactor) : oval.pointerIndex;
                        params.height = (oval.pointerCount > 0) ? Math.round((float) oval.pointerCount * scaleFactor) : oval.pointerCount;

                        // For views marked dragging, the scaled size is raised back to the base
                        // size when the scale is below 1. With base 100 and scale 0.9 the width
                        // stays 100, so these views never shrink but can still grow.
                        if (oval.dragging) {
                            if (oval.pointerIndex > 0) {
                                params.width = Math.max(oval.pointerIndex, params.width);
                            }
                            if (oval.pointerCount > 0) {
                                params.height = Math.max(oval.pointerCount, params.height);
                            }
                        }
                        if (params instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                            // startYs is optional and holds margins in setMargins order (left,
                            // top, right, bottom). When it is null, the view keeps its existing
                            // margins.
                            if (oval.startYs != null) {
                                margins.setMargins(
                                        Math.round((float) oval.startYs[0] * scaleFactor), Math.round((float) oval.startYs[1] * scaleFactor),
                                        Math.round((float) oval.startYs[2] * scaleFactor), Math.round((float) oval.startYs[3] * scaleFactor)
                                );
                            }
                        }
                        child.setLayoutParams(params);
                        // Minimum height, padding and text metrics are all multiplied by the same
                        // scale factor so each view keeps its proportions.
                        child.setMinimumHeight(Math.round((float) oval.activePointerId * scaleFactor));
                        // startXs holds padding as left, top, right, bottom. It is read without a
                        // null check, so every GestureState in the list must carry it.
                        child.setPadding(Math.round((float) oval.startXs[0] * scaleFactor), Math.round((float) oval.startXs[1] * scaleFactor), Math.round((float) oval.startXs[2] * scaleFactor), Math.round((float) oval.startXs[3] * scaleFactor));
                        if (child instanceof TextView) {
                            ((TextView) child).setTextSize(2, (float) oval.startDistance * scaleFactor);
                            ((TextView) child).setLineSpacing((float) oval.scaleFactor * scaleFactor, oval.pivotX);
                            // Only text views whose tag is a String starting with "quota:value:"
                            // also have their text spans rescaled through scaleTextSpans.
                            Object tag = ((TextView) child).getTag();
                            if (tag instanceof String && ((String) tag).startsWith("quota:value:")) {
                                V2PreviewActivity.scaleTextSpans((TextView) child, scaleFactor);
                            }
                        }
                    }
                    // Adjust scroll bottom margin
                    int scrollBottomMargin = UiStyles.dpToPx(mainActivity1, scaleFactor * 81.0f);
                    // The bottom gap is 81 dp times the scale; at scale 1.2 it is 97.2 dp before
                    // conversion to pixels. The cast below requires the ScrollView to sit directly
                    // in a FrameLayout.
                    ViewParent parent = contentLayout.getParent();
                    if (parent instanceof ScrollView) {
                        ScrollView scroll = (ScrollView) parent;
                        FrameLayout.LayoutParams scrollLp = (FrameLayout.LayoutParams) scroll.getLayoutParams();
                        scrollLp.bottomMargin = scrollBottomMargin;
                        scroll.setLayoutParams(scrollLp);
                    }
                    FrameLayout rootParent = (FrameLayout) this.fourthArg;
                    // If the root has no children, getChildAt(-1) returns null and the instanceof
                    // test skips the spacer update. Otherwise a trailing LinearLayout gets the
                    // same height as the scroll margin.
                    View lastChild = rootParent.getChildAt(rootParent.getChildCount() - 1);
                    if (lastChild instanceof LinearLayout) {
                        ViewGroup.LayoutParams spacerParams = lastChild.getLayoutParams();
                        spacerParams.height = scrollBottomMargin;
                        lastChild.setLayoutParams(spacerParams);
                    }
                }
                return;
            case 2:
                V2PreviewActivity mainActivity2 = (V2PreviewActivity) this.activity;
                LinearLayout favoritesContent = (LinearLayout)this.firstArg;
                TextView favoritesStatusView = (TextView)this.secondArg;
                LinearLayout favoritesOverlayContent = (LinearLayout)this.thirdArg;
                LinearLayout favoritesPageContent = (LinearLayout)this.fourthArg;
                // A missing token reads as "", which the scan below treats as logged out.
                String token = mainActivity2.prefs.getString("accessToken", "");
                // Bumps the activity's request counter and passes the new value to
                // PreviewLoadTask, so each favorites load carries its own generation number.
                long requestGeneration = mainActivity2.lastRequestMillis + 1L;
                mainActivity2.lastRequestMillis = requestGeneration;
                // favoritesSkipCache is read and cleared in one step, so a set flag affects only the
                // next call.
                boolean skipCache = mainActivity2.favoritesSkipCache;
                mainActivity2.favoritesSkipCache = false;
                // The cache key combines the token with the "favorites" suffix, so different
                // accounts do not share cached favorites.
                String cacheKey = V2PreviewActivity.buildKeyWithSuffix(token, "favorites");
                // Membership and selection are reset before every reload, including when no token
                // exists and nothing is loaded.
                mainActivity2.isMember = false;
                mainActivity2.selectedIds.clear();
                // favoritesContent may be null; in that case the list is not cleared and no
                // syncing message is shown.
                if (favoritesContent != null) {
                    favoritesContent.removeAllViews();
                    favoritesStatusView.setText("正在同步收藏…");
                }
                int charIndex = 0;
                // Walks the token by code point to find any non-whitespace character. A token of
                // only spaces counts as blank, just as "" does.
                while (charIndex < token.length()) {
                    int codePoint = token.codePointAt(charIndex);
                    if (!Character.isWhitespace(codePoint)) {
                        // The load is queued under the "favorites" key with the generation, cache
                        // decision and all target views. The method returns at the first
                        // non-whitespace code point, so the login prompt below is reached only for
                        // a blank token.
                        mainActivity2.pageLoadQueue.enqueue("favorites", new PreviewLoadTask(mainActivity2, favoritesOverlayContent, requestGeneration, token, skipCache, cacheKey, favoritesContent, favoritesPageContent, favoritesStatusView));
                        return;
                    }
                    charIndex += Character.charCount(codePoint);
                }
                favoritesStatusView.setText("请登录后查看收藏");
                // With no login, the inspiration page still shows its showcase list for the
                // current inspirationQuery in the favorites area.
                if (favoritesContent != null && "inspiration".equals(mainActivity2.currentPage)) {
                    mainActivity2.renderShowcaseList(favoritesContent, mainActivity2.inspirationQuery);
                }
                return;

            case 3:
                V2PreviewActivity mainActivity3 = (V2PreviewActivity) this.activity;
                String assetKey = (String)this.firstArg;
                LinearLayout contentContainer = (LinearLayout)this.secondArg;
                FrameLayout imageContainer = (FrameLayout)this.thirdArg;
                Bitmap bitmap = (Bitmap)this.fourthArg;
                // Skips the image when the activity is closing, the content layout has been
                // replaced, or the container is no longer attached. This stops a late bitmap from
                // landing in a discarded view.
                if (mainActivity3.isFinishing() || mainActivity3.isDestroyed() || mainActivity3.contentLayout != contentContainer || !imageContainer.isAttachedToWindow()) return;
                String currentToken = mainActivity3.prefs.getString("accessToken", "");
                // The token captured when the task was built must still equal the saved token.
                // After a logout or account switch, the image is dropped.
                if (assetKey.equals(currentToken)) {
                    // Existing children, such as a placeholder, are removed so only the loaded
                    // image fills the container.
                    imageContainer.removeAllViews();
                    imageContainer.setContentDescription("资产图片已加载");
                    ImageView imageView = new ImageView(mainActivity3);
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageContainer.addView(imageView, V2PreviewActivity.matchParentLayoutParams());
                }
                return;

            case 4:
                V2PreviewActivity mainActivity4 = (V2PreviewActivity) this.activity;
                String accessToken = (String)this.firstArg;
                LinearLayout headerContent = (LinearLayout)this.secondArg;
                LinearLayout articleListContainer = (LinearLayout)this.thirdArg;
                JSONArray articles = (JSONArray)this.fourthArg;
                // Rows are built only while headerContent and the token still form the activity's
                // current session, as judged by isCurrentSession.
                if (!mainActivity4.isCurrentSession(headerContent, accessToken)) return;
                if (!mainActivity4.isCurrentSession(headerContent, accessToken)) return;
                // The list is cleared before rebuilding, so running this task again replaces rows
                // instead of stacking them.
                articleListContainer.removeAllViews();
                // For a null or empty array, only the empty-state text is added. No footer is
                // added and applyCategoryFilter is not called.
                if (articles == null || articles.length() == 0) {
                    TextView emptyView = mainActivity4.createTextView("还没有行业资料，添加第一份真实业务经验", 12.0f, UiStyles.colorGray);
                    articleListContainer.addView(emptyView, mainActivity4.createMarginParams(0, 24, 0, 24));
                    return;
                }

                for (int index = 0; index < articles.length(); index++) {
                    JSONObject article = articles.optJSONObject(index);
                    // Entries that are not JSON objects are skipped without a row.
                    if (article == null) continue;

                    // The title comes from "title", then "file_name", then the fixed fallback
                    // text, depending on which keys are present.
                    String title = article.optString("title", article.optString("file_name", "未命名资料"));
                    // fileType is read from file_name, falling back to title. contentType is read
                    // from file_type, and status from status.
                    String fileType = article.optString("file_name", title);
                    String contentType = article.optString("file_type");
                    String status = article.optString("status");
                    Object rawIndustry = article.opt("industry");
                    String articleIndustry = rawIndustry instanceof String ? (String) rawIndustry : null;
                    Object rawReviewStatus = article.opt("reviewStatus");
                    String reviewStatus = rawReviewStatus instanceof String ? (String) rawReviewStatus : null;

                    // chunk_count defaults to -1 when absent. For example, 12 yields the status
                    // label plus "12" and the fragment wording, while -1 yields the unknown-count
                    // text.
                    int chunksNumber = article.optInt("chunk_count", -1);
                    String statusLabel;
                    // "ready", "processing" and "failed" have fixed labels. Any other value,
                    // including a missing status (""), gets the unknown-status label.
                    if ("ready".equals(status)) {
                        statusLabel = "已入库";
                    } else if ("processing".equals(status)) {
                        statusLabel = "处理中";
                    } else if ("failed".equals(status)) {
                        statusLabel = "入库失败";
                    } else {
                        statusLabel = "状态未知";
                    }
                    String subtitle = statusLabel + " · " + (chunksNumber >= 0 ? String.valueOf(chunksNumber) + " 个知识片段" : "知识片段数未知");

                    // A result of 8 is shown as a dash instead of a type name. The same
                    // resolveFileType call is repeated below to pick the icon colour.
                    int groupIndex = AuthPrefs.resolveFileType(fileType, contentType);
                    String fileTypeName = groupIndex == 8 ? "—" : FileTypeUtils.getFileTypeName(groupIndex);

                    StringBuilder description = new StringBuilder();
                    description.append(fileTypeName).append(" · ");
                    // file_size is accepted from any numeric JSON type. Only a positive value that
                    // fits in a long without a fraction becomes sizeLong; anything else leaves it
                    // null and shows a dash.
                    Object rawSize = article.opt("file_size");
                    Long sizeLong = null;
                    try {
                        long sizeValue;
                        if (rawSize instanceof Byte || rawSize instanceof Short || rawSize instanceof Integer || rawSize instanceof Long) {
                            sizeValue = ((Number) rawSize).longValue();
                        } else if (rawSize instanceof BigInteger) {
                            BigInteger big = (BigInteger) rawSize;
                            // BigInteger values outside the long range map to -1, which the
                            // positive check below rejects.
                            if (big.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0 || big.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
                                sizeValue = -1L;
                            } else {
                                sizeValue = big.longValue();
                            }
                        } else if (rawSize instanceof BigDecimal) {
                            // longValueExact throws ArithmeticException for a fractional part or
                            // overflow. The catch below swallows it and leaves sizeLong null.
                            sizeValue = ((BigDecimal) rawSize).longValueExact();
                        } else if (rawSize instanceof Double || rawSize instanceof Float) {
                            double doubleValue = ((Number) rawSize).doubleValue();
                            if (!Double.isFinite(doubleValue)) {
                                sizeValue = -1L;
                            } else {
                                // BigDecimal.valueOf keeps the double's decimal form. For example,
                                // 2048.0 converts to 2048, while 1.5 throws and is treated as
                                // unknown.
                                sizeValue = BigDecimal.valueOf(doubleValue).longValueExact();
                            }
                        } else {
                            sizeValue = -1L;
                        }
                        // Zero and negative sizes stay null, so they display as a dash rather than
                        // "0 B".
                        if (sizeValue > 0) {
                            sizeLong = sizeValue;
                        }
                    } catch (ArithmeticException ignored) {
                    }

                    String sizeText;
                    if (sizeLong == null) {
                        sizeText = "—";
                    } else if (sizeLong < 1024) {
                        sizeText = sizeLong + " B";
                    } else {
                        // Sizes from 1048576 bytes upward use MB and the rest use KB.
                        long unit = sizeLong >= 1024 * 1024 ? 1024 * 1024 : 1024;
                        // Rounds to one decimal, half up. For example, 1536 bytes gives 1.5 KB,
                        // and 1100 bytes (1.074…) gives 1.1 KB.
                        BigDecimal value = BigDecimal.valueOf(sizeLong).divide(
                                BigDecimal.valueOf(unit),
                                1,
                                RoundingMode.HALF_UP
                        );
                        if (value.signum() == 0) {
                            value = new BigDecimal(BigInteger.ZERO, 0);
                        } else {
                            // stripTrailingZeros turns 10.0 into 1E+1, and toPlainString then
                            // prints "10". So 10240 bytes shows as "10 KB", not "10.0 KB" or "1E+1
                            // KB".
                            value = value.stripTrailingZeros();
                        }
                        sizeText = value.toPlainString() + (unit == 1024 ? " KB" : " MB");
                    }
                    description.append(sizeText).append(" · ");

                    // optString returns "" for a missing key. After trimming, "" fails the pattern
                    // and the date stays a dash.
                    String createdAtText = article.optString("created_at");
                    String displayCreatedAt = "—";
                    if (createdAtText != null) {
                        createdAtText = createdAtText.trim();
                        // Accepts only a yyyy-MM-dd date, optionally followed by a T and more
                        // text. Other formats are not parsed.
                        if (createdAtText.matches("\\d{4}-\\d{2}-\\d{2}(?:T.+)?")) {
                            try {
                                LocalDate createdDate;
                                // A bare 10-character date is shown as given, with no zone shift.
                                if (createdAtText.length() == 10) {
                                    createdDate = LocalDate.parse(createdAtText, DateTimeFormatter.ISO_LOCAL_DATE);
                                } else {
                                    try {
                                        // A timestamp with an offset is moved to Asia/Shanghai
                                        // (UTC+8) before its date is taken. For example, 20:00 UTC
                                        // falls on the following calendar day.
                                        createdDate = OffsetDateTime.parse(createdAtText, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                                                .atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
                                                .toLocalDate();
                                    } catch (DateTimeException offsetFailure) {
                                        // A timestamp without an offset fails the offset parser,
                                        // is read as a local date-time assumed to be UTC, and is
                                        // then shifted to Asia/Shanghai the same way.
                                        createdDate = LocalDateTime.parse(createdAtText, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                                                .atZone(ZoneOffset.UTC)
                                                .withZoneSameInstant(ZoneId.of("Asia/Shanghai"))
                                                .toLocalDate();
                                    }
                                }
                                // If any parse fails, the DateTimeException is swallowed and the
                                // dash stays in place.
                                displayCreatedAt = createdDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
                            } catch (DateTimeException ignored) {
                            }
                        }
                    }
                    description.append(displayCreatedAt);
                    String metaLabel = description.toString();

                    int iconTintColor = AuthPrefs.resolveFileType(fileType, contentType);
                    // This is the fallback colour. Groups 4 and 7, and any value not listed, keep
                    // it.
                    int iconColor = -14109293;
                    switch (iconTintColor) {
                        case 1:
                            iconColor = -48283;
                            break;
                        case 2:
                            iconColor = -13266458;
                            break;
                        case 3:
                            iconColor = -13266458;
                            break;
                        case 4:
                            iconColor = -14109293;
                            break;
                        case 5:
                            iconColor = -3173822;
                            break;
                        case 6:
                            iconColor = -7187483;
                            break;
                        case 7:
                            iconColor = -14109293;
                            break;
                        case 8:
                            iconColor = -8748396;
                            break;
                    }

                    LinearLayout row = UiStyles.createHorizontalLayout(mainActivity4);
                    row.setGravity(16);
                    row.setPadding(
                            UiStyles.dpToPx(mainActivity4, 4),
                            UiStyles.dpToPx(mainActivity4, 8),
                            UiStyles.dpToPx(mainActivity4, 0),
                            UiStyles.dpToPx(mainActivity4, 8)
                    );

                    FrameLayout iconBox = new FrameLayout(mainActivity4);
                    // The gradient runs from the chosen colour to the same RGB at alpha 160, so
                    // each file type gets a matching two-tone badge.
                    iconBox.setBackground(UiStyles.createBorderedGradient(
                            7.0f,
                            iconColor,
                            Color.argb(160, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor)),
                            mainActivity4
                    ));

                    FrameLayout.LayoutParams docIconLp = new FrameLayout.LayoutParams(
                            UiStyles.dpToPx(mainActivity4, 22),
                            UiStyles.dpToPx(mainActivity4, 22),
                            49
                    );
                    docIconLp.topMargin = UiStyles.dpToPx(mainActivity4, 4);
                    iconBox.addView(mainActivity4.createIconView(R.drawable.ic_material_document, -1), docIconLp);

                    TextView fileTypeLabel = mainActivity4.createTextView(fileTypeName, 8.0f, -1);
                    fileTypeLabel.setIncludeFontPadding(false);
                    fileTypeLabel.setImportantForAccessibility(2);
                    // The label is at least 13 dp tall, or 2 dp more than its font line spacing
                    // when that is larger, so bigger system font sizes do not clip it.
                    int fileTypeLabelHeight = Math.max(
                            UiStyles.dpToPx(mainActivity4, 13),
                            UiStyles.dpToPx(mainActivity4, 2) + Math.round(fileTypeLabel.getPaint().getFontSpacing())
                    );
                    FrameLayout.LayoutParams fileTypeLabelLp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            fileTypeLabelHeight,
                            80
                    );
                    fileTypeLabelLp.bottomMargin = UiStyles.dpToPx(mainActivity4, 4);
                    iconBox.addView(fileTypeLabel, fileTypeLabelLp);

                    // The badge is at least 44 dp tall, and grows to 32 dp above a taller label so
                    // the document icon and type label do not overlap.
                    int iconBoxHeight = Math.max(
                            UiStyles.dpToPx(mainActivity4, 44),
                            UiStyles.dpToPx(mainActivity4, 32) + fileTypeLabelHeight
                    );
                    row.addView(
                            iconBox,
                            new LinearLayout.LayoutParams(
                                    UiStyles.dpToPx(mainActivity4, 32),
                                    iconBoxHeight
                            )
                    );

                    LinearLayout infoBox = UiStyles.createVerticalLayout(mainActivity4);
                    TextView titleText = UiStyles.createTextView(mainActivity4, title, 14.0f, UiStyles.colorInk, true);
                    titleText.setMaxLines(2);
                    titleText.setEllipsize(TextUtils.TruncateAt.END);
                    infoBox.addView(titleText);
                    infoBox.addView(UiStyles.createTextView(mainActivity4, metaLabel, 10.0f, UiStyles.colorGray, false), mainActivity4.createMarginParams(0, 4, 0, 0));
                    int subtitleIndex = 0;
                    // subtitle always starts with a non-empty status label, so this scan stops at
                    // its first code point and the subtitle line is added for every article.
                    while (subtitleIndex < subtitle.length()) {
                        int subtitleCodePoint = subtitle.codePointAt(subtitleIndex);
                        if (!Character.isWhitespace(subtitleCodePoint)) {
                            infoBox.addView(UiStyles.createTextView(mainActivity4, subtitle, 10.0f, UiStyles.colorGray, false), mainActivity4.createMarginParams(0, 3, 0, 0));
                            break;
                        }
                        subtitleIndex += Character.charCount(subtitleCodePoint);
                    }

                    row.addView(infoBox, mainActivity4.rowItemParams(10));

                    View actionIcon = mainActivity4.createIconView(R.drawable.ic_knowledge_more99, UiStyles.colorGray);
                    actionIcon.setPadding(
                            UiStyles.dpToPx(mainActivity4, 14),
                            UiStyles.dpToPx(mainActivity4, 12),
                            UiStyles.dpToPx(mainActivity4, 14),
                            UiStyles.dpToPx(mainActivity4, 12)
                    );
                    // The content description includes the title, so screen readers can tell apart
                    // the action buttons of different rows.
                    actionIcon.setContentDescription("资料操作：" + title);
                    row.addView(actionIcon, mainActivity4.sizedParams(44, 44));

                    // The row is wrapped in a container that takes the click and row listeners.
                    // The action icon forwards its click to that container through
                    // FrameClickForwarder.
                    FrameLayout rowContainer = mainActivity4.wrapRow(row);
                    actionIcon.setOnClickListener(new FrameClickForwarder(rowContainer, 1));
                    // Registers two layout helpers with onRowLayout. They hold the row's badge,
                    // type label and info box.
                    mainActivity4.onRowLayout(row, new TextLayoutSizer(mainActivity4, fileTypeLabel, row, infoBox), new PreviewLayoutConsumer2(mainActivity4, iconBox, fileTypeLabel, row));
                    rowContainer.setTag(title);
                    // The row listener receives the article's title, meta line, subtitle, raw
                    // status, review status, industry, the token and the header layout, so it can
                    // act on this article without going back to the JSON.
                    rowContainer.setOnClickListener(new PreviewActionClickListener(mainActivity4, title, metaLabel, subtitle, status, reviewStatus, articleIndustry, accessToken, headerContent, 0));
                    articleListContainer.addView(rowContainer);
                }
                // The footer is added after every row and tagged 9102. applyCategoryFilter runs
                // last, so it sees all rows and the footer together.
                View footer = mainActivity4.createTextView("没有匹配的资料", 13.0f, UiStyles.colorGray);
                footer.setTag(9102);
                articleListContainer.addView(footer, mainActivity4.createMarginParams(0, 24, 0, 24));
                mainActivity4.applyCategoryFilter(articleListContainer);
                return;
            case 5:
                V2PreviewActivity mainActivity5 = (V2PreviewActivity) this.activity;
                String accessToken5 = (String)this.firstArg;
                LinearLayout contentLayout5 = (LinearLayout)this.secondArg;
                Button importButton = (Button)this.thirdArg;
                ApiResponse importResponse = (ApiResponse)this.fourthArg;
                // If the session has changed, the task returns before re-enabling the button, and
                // the result is not shown in a layout that no longer belongs to the current
                // session.
                if (!mainActivity5.isCurrentSession(contentLayout5, accessToken5)) return;
                // The button's label is restored before showImportResult handles the response.
                importButton.setEnabled(true);
                importButton.setText("文本资料入库");
                mainActivity5.showImportResult(importResponse, accessToken5, contentLayout5);
                return;
            case 6:
                String accessToken6 = (String)this.firstArg;
                LinearLayout contentLayout6 = (LinearLayout)this.secondArg;
                Button importButton6 = (Button)this.thirdArg;
                V2PreviewActivity mainActivity6 = (V2PreviewActivity)this.activity;
                Exception importFailure = (Exception)this.fourthArg;
                // Uses the same session check as the success case. Only a current session gets the
                // button reset and the failure toast.
                if (!mainActivity6.isCurrentSession(contentLayout6, accessToken6)) return;
                importButton6.setEnabled(true);
                importButton6.setText("文本资料入库");
                mainActivity6.showToast("资料入库失败：".concat(V2PreviewActivity.errorMessageOf(importFailure)));
                return;
            case 7:
                V2PreviewActivity mainActivity7 = (V2PreviewActivity) this.activity;
                String nickname = (String)this.firstArg;
                String email = (String)this.secondArg;
                String ticket = (String)this.thirdArg;
                LinearLayout registerLayout = (LinearLayout)this.fourthArg;

                if (mainActivity7.isFinishing() || mainActivity7.isDestroyed() ||
                        !"register".equals(mainActivity7.currentPage) ||
                        !registerLayout.isAttachedToWindow()) return;

                // The earlier registration step is removed, and the layout is rebuilt with the
                // account fields.
                registerLayout.removeAllViews();
                registerLayout.addView(UiStyles.createTextView(mainActivity7, "完成账号设置", 26.0f, UiStyles.colorInk, true));
                registerLayout.addView(UiStyles.createTextView(mainActivity7, "步骤 2 / 2 · 创建账号", 13.0f, UiStyles.colorCoral, true), mainActivity7.createMarginParams(0, 7, 0, 4));

                registerLayout.addView(
                        UiStyles.createTextView(
                                mainActivity7,
                                email.concat(" 已通过验证"),
                                14.0f,
                                UiStyles.colorGray,
                                false), mainActivity7.createMarginParams(0, 4, 0, 18)
                );

                // The phone field and both password fields use fixed input types. The labels and
                // content descriptions added below identify them for accessibility.
                EditText phoneField = UiStyles.createInputField(mainActivity7, "请输入联系手机号", false);
                phoneField.setContentDescription("注册手机号");
                phoneField.setInputType(3);
                EditText passwordField = UiStyles.createInputField(mainActivity7, "至少 8 位字符", false);
                passwordField.setContentDescription("注册密码");
                passwordField.setInputType(129);
                EditText confirmPasswordField = UiStyles.createInputField(mainActivity7, "再次输入密码", false);
                confirmPasswordField.setContentDescription("确认注册密码");
                confirmPasswordField.setInputType(129);

                registerLayout.addView(mainActivity7.labeledField(phoneField, "手机号"));
                registerLayout.addView(mainActivity7.labeledField(passwordField, "设置密码"), mainActivity7.createMarginParams(0, 12, 0, 0));
                registerLayout.addView(mainActivity7.labeledField(confirmPasswordField, "确认密码"), mainActivity7.createMarginParams(0, 12, 0, 0));

                // Pre-fill the invite code from the activity or from the saved registration state
                String inviteCodeDisplay;
                // The activity's inviteCode wins. Otherwise a saved code is looked up under
                // "invite:" plus the SHA-256 hex of the email, defaulting to "".
                if (!mainActivity7.inviteCode.isEmpty()) {
                    inviteCodeDisplay = mainActivity7.inviteCode;
                } else {
                    SharedPreferences inviteRecoveryPrefs = mainActivity7.getSharedPreferences("brarolix-registration-recovery", Activity.MODE_PRIVATE);
                    inviteCodeDisplay = inviteRecoveryPrefs.getString("invite:" + AppHelpers.sha256Hex(email), "");
                }
                boolean hasInviteCode = !inviteCodeDisplay.isEmpty();

                EditText inviteCodeField = UiStyles.createInputField(mainActivity7, "选填，粘贴邀请码或邀请链接", false);
                // Caps pasted or typed invite codes and links at 256 characters.
                inviteCodeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
                inviteCodeField.setContentDescription("注册推荐码（选填）");
                // When a code exists, the field shows only a masked form and is locked. The
                // unmasked code stays in inviteCodeDisplay and goes to verifyInviteCode and
                // RegisterClickListener.
                if (hasInviteCode) {
                    inviteCodeField.setText(AuthPrefs.maskSecret(inviteCodeDisplay));
                    inviteCodeField.setEnabled(false);
                    inviteCodeField.setFocusable(false);
                }

                registerLayout.addView(mainActivity7.labeledField(inviteCodeField, "推荐人（选填）"), mainActivity7.createMarginParams(0, 12, 0, 0));

                // The help text appears only when no code was found. Otherwise the status view
                // starts empty for verifyInviteCode to fill.
                TextView inviteStatusView = UiStyles.createTextView(mainActivity7, hasInviteCode ? "" : "无邀请码也可以注册；通过邀请链接或扫码进入会自动填写推荐人。", 12.0f, UiStyles.colorGray, false);
                registerLayout.addView(inviteStatusView, mainActivity7.createMarginParams(0, 8, 0, 0));

                // These activity fields now point at the views of this rebuild, so code outside
                // this task reaches the current field and status view.
                mainActivity7.inviteCodeField = inviteCodeField;
                mainActivity7.inviteStatusView = inviteStatusView;

                if (hasInviteCode) {
                    // Verification starts only for a recovered or provided code; a blank field
                    // triggers no request.
                    mainActivity7.verifyInviteCode(inviteCodeDisplay, inviteStatusView);
                }

                Button scanInviteQrButton = UiStyles.createSecondaryButton(mainActivity7, "扫一扫邀请二维码");
                scanInviteQrButton.setMinHeight(UiStyles.dpToPx(mainActivity7, 48));
                scanInviteQrButton.setOnClickListener(new NavigationClickListener(mainActivity7, 8));
                registerLayout.addView(scanInviteQrButton, mainActivity7.createLayoutParams(-1, 48, 0, 12, 0, 0));

                Button registerButton = UiStyles.createPrimaryButton(mainActivity7, "完成注册并进入工作台");
                registerLayout.addView(registerButton, mainActivity7.createLayoutParams(-1, 54, 0, 20, 0, 0));

                // The click listener captures every field, the unmasked invite code and whether it
                // was pre-filled, plus email, nickname and ticket, so registration needs no
                // further lookups.
                registerButton.setOnClickListener(new RegisterClickListener(mainActivity7, passwordField, confirmPasswordField, inviteCodeDisplay, hasInviteCode, inviteCodeField, registerLayout, email, nickname, phoneField, ticket, registerButton));
                // Posted to the layout's message queue, so the status task runs after the current
                // work finishes and the new views are in place.
                registerLayout.post(new PreviewStatusTask(mainActivity7, registerLayout, 3));
                return;
            default:
                String growthToken = (String)this.firstArg;
                JSONArray[] transactionsOut = (JSONArray[])this.secondArg;
                LinearLayout growthContainer = (LinearLayout)this.thirdArg;
                String[] growthExtras = (String[])this.fourthArg;
                V2PreviewActivity mainActivity8 = (V2PreviewActivity) this.activity;
                try {
                    // Blocking GET with the token. Any non-success response is thrown so it
                    // reaches the same catch path as parse errors.
                    ApiResponse growthResponse = ApiClient.get("/api/v1/growth", growthToken);
                    if (!growthResponse.isSuccess()) {
                        throw new IllegalStateException(growthResponse.errorMessage());
                    }
                    // getJSONObject throws when "data" is missing, which leads to the failure
                    // task. A missing "points" object is not an error.
                    JSONObject points = new JSONObject(growthResponse.body).getJSONObject("data").optJSONObject("points");
                    JSONArray transactions;
                    if (points == null) {
                        transactions = null;
                    } else {
                        transactions = points.optJSONArray("transactions");
                    }
                    // The out slot is never left null: a missing points object or transactions
                    // array becomes an empty JSONArray before ActivityTask reads it.
                    transactionsOut[0] = transactions == null ? new JSONArray() : transactions;
                    mainActivity8.runOnUiThread(new ActivityTask(mainActivity8, growthContainer, transactionsOut, growthExtras, 11));
                } catch (Exception growthFailure) {
                    // Any failure, whether network, HTTP status or JSON, posts PreviewStatusTask
                    // type 0 for the growth container instead of rendering transactions.
                    mainActivity8.runOnUiThread(new PreviewStatusTask(mainActivity8, growthContainer, 0));
                }
                return;
        }
    }
}
