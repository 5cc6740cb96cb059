/*
 * Runs one of two jobs, chosen by which constructor built the task. Mode 0, from the preview
 * constructor, applies a favorites sync result, but only if the activity still treats this request
 * as current. It records the owner id, refills selectedIds from the favorites' case ids, updates
 * the count metric and status text, and re-renders the showcase list, adding cards for removed
 * items on the favorites page. Mode 1, from the real-name constructor, submits real-name details
 * through PartnerClient and posts UiTask on success or V2ActionTask with the exception on failure
 * to the activity's mainHandler.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2RealnameActivity;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PreviewSyncTask implements Runnable {
    public final int mode;
    public final Activity activity;
    /**
     * These slots are typed Object because each mode stores different types in them; run casts
     * them back according to mode.
     */
    public final Object container;
    public final long requestId;
    public final String accessToken;
    public final Object input;
    public final Object extra;
    public final Object secondary;
    public final Object listContainer;
    public final TextView messageView;

    public PreviewSyncTask(V2PreviewActivity activity, LinearLayout container, long requestId, String accessToken, JSONObject input, JSONArray extra, LinearLayout secondary,
                           LinearLayout listContainer, TextView messageView) {
        this.mode = 0;
        this.activity = activity;
        this.container = container;
        this.requestId = requestId;
        this.accessToken = accessToken;
        this.input = input;
        this.extra = extra;
        this.secondary = secondary;
        this.listContainer = listContainer;
        this.messageView = messageView;
    }

    public PreviewSyncTask(V2RealnameActivity activity, String accessToken, String container, String secondary, String listContainer,
                           long requestId, EditText input, Button extra, TextView messageView) {
        // In mode 1, container, secondary and listContainer carry the real name, document type and
        // document number. extra is the button handed to the failure task.
        this.mode = 1;
        this.activity = activity;
        this.accessToken = accessToken;
        this.container = container;
        this.secondary = secondary;
        this.listContainer = listContainer;
        this.requestId = requestId;
        this.input = input;
        this.extra = extra;
        this.messageView = messageView;
    }

    @Override
    public final void run() {
        boolean equals;
        switch (this.mode) {
            case 0:
                V2PreviewActivity previewActivity = (V2PreviewActivity) activity;
                LinearLayout containerLayout = (LinearLayout) container;
                String token = this.accessToken;
                // When the check fails, run returns without touching any activity state or view.
                if (previewActivity.isCurrentRequest(containerLayout, this.requestId, token)) {
                    previewActivity.expanded = false;
                    previewActivity.isMember = true;
                    previewActivity.favoritesOwnerId = ((JSONObject) input).optString("ownerId");
                    HashSet selectedIds = previewActivity.selectedIds;
                    // Rebuilt from scratch on each sync, so ids absent from the new array drop
                    // out; a duplicate caseId collapses into one set entry.
                    selectedIds.clear();
                    for (int i = 0; i < ((JSONArray) extra).length(); i++) {
                        selectedIds.add(((JSONArray) extra).optJSONObject(i).optString("caseId"));
                    }
                    LinearLayout metricView = (LinearLayout) secondary;
                    // The metric card is optional; its value view is found by the metric:value
                    // tag, so three favorites show 3 and the description reads 收藏灵感，3个.
                    if (metricView != null) {
                    TextView textView = (TextView) metricView.findViewWithTag("metric:value");
                    if (textView != null) {
                        textView.setText(Integer.toString(((JSONArray) extra).length()));
                    }
                    metricView.setContentDescription("收藏灵感，" + ((JSONArray) extra).length() + "个");
                }
                    LinearLayout listLayout = (LinearLayout) listContainer;
                    // Without a list container, neither the status text nor the list is updated.
                    if (listLayout != null) {
                    this.messageView.setText("已同步 " + ((JSONArray) extra).length() + " 个收藏");
                    equals = "inspiration_favorites".equals(previewActivity.currentPage);
                    if (equals) {
                        // On the favorites page the filter is forced to 全部 ("all") with an empty
                        // query, and the previous filter is put back afterwards, so the forced
                        // value lasts only for this render.
                        String previousFilter = previewActivity.categoryFilter;
                        previewActivity.categoryFilter = "全部";
                        previewActivity.renderShowcaseList(listLayout, "");
                        previewActivity.categoryFilter = previousFilter;
                    } else {
                        previewActivity.renderShowcaseList(listLayout, previewActivity.inspirationQuery);
                    }
                    // An empty favorites page replaces whatever the render produced with a single
                    // empty-state message.
                    if (equals && ((JSONArray) extra).length() == 0) {
                        listLayout.removeAllViews();
                        listLayout.addView(previewActivity.createTextView("还没有收藏，去灵感页保存喜欢的案例吧", 14.0f, UiStyles.colorGray),
                                previewActivity.createMarginParams(0, 24, 0, 24));
                    }
                    if (equals) {
                        for (int i2 = 0; i2 < ((JSONArray) extra).length(); i2++) {
                            JSONObject favorite = ((JSONArray) extra).optJSONObject(i2);
                            // isNull is also true when the item key is missing; such favorites get
                            // a card with a button, labelled to remove the delisted favorite,
                            // wired to PreviewClickListener action 3.
                            if (favorite.isNull("item")) {
                                ViewGroup row = previewActivity.createPaddedCard(16, 16);
                                row.addView(UiStyles.createTextView(previewActivity, "该灵感已下架，收藏记录仍保留", 13.0f, UiStyles.colorGray, false));
                                View removeButton = UiStyles.createSecondaryButton(previewActivity, "取消收藏已下架灵感");
                                removeButton.setOnClickListener(new PreviewClickListener(previewActivity, favorite, 3));
                                row.addView(removeButton);
                                listLayout.addView(row, previewActivity.createMarginParams(0, 10, 0, 0));
                            }
                        }
                    }
                }
                }
                return;
            default:
                // The submit call runs inside run itself; only its outcome is posted to
                // mainHandler.
                String accessToken = this.accessToken;
                String realName = (String) container;
                String documentType = (String) secondary;
                String documentNumber = (String) listContainer;
                long requestNumber = this.requestId;
                EditText editText = (EditText) input;
                V2RealnameActivity realnameActivity = (V2RealnameActivity) activity;
                Handler handler = realnameActivity.mainHandler;
                try {
                    // A new ApiClient and PartnerClient are built for each run, using the token
                    // captured at construction.
                    new PartnerClient(new ApiClient(), accessToken).submitRealname(realName, documentType, documentNumber);
                    // UiTask with code 7 is posted only when submitRealname returns without
                    // throwing.
                    handler.post(new UiTask(realnameActivity, requestNumber, accessToken, editText, 7));
                } catch (Exception e) {
                    // Any exception, including one thrown while building the clients, is passed on
                    // together with the button and message view.
                    handler.post(new V2ActionTask(realnameActivity, requestNumber, accessToken, editText, (Button) extra, this.messageView, e, 5));
                }
                return;
        }
    }
}
