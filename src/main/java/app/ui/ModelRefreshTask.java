package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONArray;

/**
 * Merges a page of assets into the activity. Both modes make the same call and differ only in the
 * last argument: false for mode 0, true otherwise.
 */
public final class ModelRefreshTask implements Runnable {

    public final JSONArray array;

    public final Point config;

    public final V2PreviewActivity activity;

    public final int position;

    public final String text;

    public final LinearLayout container;

    public final LinearLayout layout;

    public final int count;

    public final boolean flag;

    public final PageCursor handler;

    public final JSONArray array1;

    public final int mode;

    /**
     * Parameter and field names differ: pageCursor is stored as handler, pageJson as config, and
     * array2 as array1.
     */
    public ModelRefreshTask(V2PreviewActivity activity, LinearLayout container, LinearLayout layout, PageCursor pageCursor, Point pageJson, String text, boolean flag, int count, JSONArray array, JSONArray array2, int position, int mode) {
        
        this.mode = mode;
        this.activity = activity;
        this.container = container;
        this.layout = layout;
        this.handler = pageCursor;
        this.config = pageJson;
        this.text = text;
        this.flag = flag;
        this.count = count;
        this.array = array;
        this.array1 = array2;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String[] labels = V2PreviewActivity.planLabels;
                V2PreviewActivity activity = this.activity;
                // Only the length of array1 is passed on, not its contents.
                int length = this.array1.length();
                LinearLayout container = this.container;
                LinearLayout layout = this.layout;
                PageCursor pageCursor = this.handler;
                Point pageJson = this.config;
                String text = this.text;
                boolean flag = this.flag;
                JSONArray jSONArray = this.array;
                int position = this.position;
                activity.mergeAssetPage(container, layout, pageCursor, pageJson, text, flag, this.count, jSONArray, length, position, false);
                return;
            }
            default: {
                String[] labels2 = V2PreviewActivity.planLabels;
                V2PreviewActivity activity2 = this.activity;
                int length = this.array1.length();
                LinearLayout container = this.container;
                LinearLayout layout = this.layout;
                PageCursor pageCursor2 = this.handler;
                Point pageJson = this.config;
                String text = this.text;
                boolean flag = this.flag;
                JSONArray jSONArray = this.array;
                int position = this.position;
                activity2.mergeAssetPage(container, layout, pageCursor2, pageJson, text, flag, this.count, jSONArray, length, position, true);
            }
        }
    }
}
