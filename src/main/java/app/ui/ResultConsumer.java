/*
 * Applies a result to the preview activity; mode decides what first, second and the accepted value
 * mean. Mode 0 handles a video mode choice. Any other mode turns a measured pixel height into a
 * text height and a minimum frame height.
 */
package app.ui;

import android.widget.FrameLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class ResultConsumer implements Consumer {

    public final V2PreviewActivity activity;
    public final Object first;
    public final Object second;
    public final int mode;

    public ResultConsumer(V2PreviewActivity toastActivity, Object options, Object waitText, int callbackType) {
        mode = callbackType;
        activity = toastActivity;
        first = options;
        second = waitText;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0:
            {
                String selectedName = (String) value;
                // first holds display names and second a JSONArray of mode values at the same
                // indexes. No match leaves videoMode as it was, and with duplicate names the last
                // match wins because the loop does not break.
                for (int i = 0; i < ((String[]) first).length; i++) {
                    if (((String[]) first)[i].equals(selectedName)) {
                        activity.videoMode = ((JSONArray) second).optString(i);
                    }
                }
                activity.applyVideoCapability();
                activity.rebuildPage();
                break;
            }
            default:
            {
                int[] size = (int[]) value;
                // size[1] is read as the height in pixels; a non-positive or non-finite dp value
                // leaves both views untouched.
                double sizeDp = activity.pxToDp(size[1]);
                Measurement result;
                if (!AppHelpers.isPositiveFinite(sizeDp)) {
                    result = new Measurement(false, 0.0, 0.0);
                } else {
                    // Example: 30 dp gives 38, which is above 29, so the text becomes 38 dp tall
                    // and the frame at least 44 dp. 50 dp gives 58 for both.
                    double adjusted = AppHelpers.saturatingAdd(sizeDp, 8.0);
                    double clampedWidth = Math.max(29.0, adjusted);
                    result = new Measurement(true, clampedWidth, Math.max(44.0, clampedWidth));
                }
                if (result.flag) {
                    int height = activity.dpToPx(result.x);
                    V2PreviewActivity.setViewSize((TextView) first, -1, height);
                    int buttonHeight = activity.dpToPx(result.y);
                    if (((FrameLayout) second).getMinimumHeight() != buttonHeight) {
                        ((FrameLayout) second).setMinimumHeight(buttonHeight);
                    }
                }
                break;
            }
        }
    }
}
