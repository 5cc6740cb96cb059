/*
 * Encodes six named states as the ints 1 to 6 and converts between code and name in both
 * directions. Also provides small helpers that read EditText contents and add a panel to a parent
 * layout.
 */
package app.core;

import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brarolix.app.BusinessToolsActivity;

public abstract class AppUpdateStates {
    /**
     * Holds eight codes, although only 1 to 6 have names; valueOf(7) and valueOf(8) return the
     * text "null".
     */
    public static final int[] VALUES = {1, 2, 3, 4, 5, 6, 7, 8};

    public static String trimmedText(EditText e) {
        return e.getText().toString().trim();
    }

    /**
     * The text as typed, not trimmed; callers check blankness themselves.
     */
    public static String readText(EditText e) {
        return e.getText().toString();
    }

    public static void addPanel(BusinessToolsActivity act, int border, int margin, LinearLayout parent, LinearLayout panel) {
        // border is converted through act.dp, while margin is passed on unconverted.
        parent.addView(panel, BusinessToolsActivity.topBottomParams(act.dp(border), margin));
    }

    public static int ordinal(int val) {
        if (val == 0) {
            // 0 means no value and is rejected. Any other code maps to code minus one, so 1 gives
            // 0 and 6 gives 5.
            throw new NullPointerException();
        }
        return val - 1;
    }

    public static String valueOf(int i) {
        switch (i) {
            case 1:
                return "QA_BUILD";
            case 2:
                return "AVAILABLE";
            case 3:
                return "UP_TO_DATE";
            case 4:
                return "INCOMPATIBLE";
            case 5:
                return "UNPUBLISHED";
            case 6:
                return "UNAVAILABLE";
            default:
                return "null";
        }
    }

    public static int valueOf(String name) {
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("QA_BUILD")) return 1;
        if (name.equals("AVAILABLE")) return 2;
        if (name.equals("UP_TO_DATE")) return 3;
        if (name.equals("INCOMPATIBLE")) return 4;
        if (name.equals("UNPUBLISHED")) return 5;
        if (name.equals("UNAVAILABLE")) return 6;
        // An unknown name, including one in a different case such as "available", throws rather
        // than returning a default.
        throw new IllegalArgumentException("No enum constant cn.brarolix.app.AppUpdates.State." + name);
    }

    public static int[] values(int count) {
        int[] result = new int[count];
        // count must be between 0 and 8. A larger count makes arraycopy throw
        // IndexOutOfBoundsException, and a negative count throws NegativeArraySizeException at
        // allocation.
        System.arraycopy(VALUES, 0, result, 0, count);
        return result;
    }
}
