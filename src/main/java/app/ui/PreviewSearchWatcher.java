/*
 * Reacts to typing in preview page fields, with the kind of field chosen by mode. Mode 0 restarts
 * the asset search behind a 300 ms delay, and modes 1 to 3 store the query and refilter their list
 * at once. Any other mode posts a UiTask when a single '@' is typed. Only onTextChanged acts; the
 * before and after callbacks return without doing anything. For modes 0 to 3, view is the list
 * being filtered; for other modes, it is the edit field itself.
 */
package app.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.TaskRunnable;
import app.core.UiTask;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONArray;

public final class PreviewSearchWatcher implements TextWatcher {
    public final int mode;
    public final V2PreviewActivity activity;
    public final View view;

    public PreviewSearchWatcher(V2PreviewActivity activity, View view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            default:
                return;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
            default:
                return;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0: {
                // Each change resets the filter, the results and the cursor, so the new search
                // starts from an empty list with an empty cursor.
                activity.assetQuery = s.toString();
                LinearLayout results = (LinearLayout) view;
                activity.assetFilter = new AssetFilter();
                activity.assetResults = new JSONArray();
                activity.assetCursor = "";
                activity.resetAssetList();
                // The search scheduled by the previous keystroke is removed. Only the last change
                // in a burst of typing reaches the search; for example, three keys 100 ms apart
                // run one search, 300 ms after the third key.
                TaskRunnable pending = activity.pendingAssetSearch;
                Handler handler = activity.mainHandler;
                if (pending != null) {
                    handler.removeCallbacks(pending);
                }
                // contentLayout is captured now and passed to the TaskRunnable together with the
                // results list and code 16.
                LinearLayout pageRoot = activity.contentLayout;
                results.removeAllViews();
                results.addView(activity.createTextView("\u6b63\u5728\u641c\u7d22\u5185\u5bb9\u8d44\u4ea7\u2026", 13.0F, UiStyles.colorGray),
                        activity.createMarginParams(0, 28, 0, 0));
                // 输入停顿 300ms 后再搜索
                handler.postDelayed(activity.pendingAssetSearch = new TaskRunnable(this, pageRoot, results, 16), 300L);
                return;
            }
            case 1:
                activity.showcaseQuery = s.toString();
                activity.applyShowcaseFilters((LinearLayout) view);
                return;
            case 2:
                activity.searchQuery = s.toString();
                activity.applySearchFilter((LinearLayout) view);
                return;
            case 3:
                // Only the inspiration query is trimmed, so leading or trailing spaces do not
                // change that filter.
                activity.inspirationQuery = s.toString().trim();
                activity.applyInspirationFilter((LinearLayout) view, activity.inspirationQuery);
                return;
            default:
                // count == 1 means exactly one character was inserted at start, and start <
                // s.length() keeps charAt in range. Typing '@' after "hi" gives start 2 and count
                // 1, so the task is posted. Pasting "@x" gives count 2, so nothing is posted.
                if (count == 1 && start < s.length() && s.charAt(start) == '@') {
                    EditText editText = (EditText) view;
                    // Posting to the field defers the UiTask until the current text change has
                    // finished.
                    editText.post(new UiTask(this, editText, 12));
                }
                return;
        }
    }
}
