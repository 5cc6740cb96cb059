/*
 * Sorts two kinds of records: kind 0 compares int arrays by their first element, ascending, and
 * any other kind compares JSON objects by createdAt, newest first.
 */
package app.ui;

import org.json.JSONObject;

public final class MultiOrderComparator implements java.util.Comparator<Object> {
    public final int kind;

    public MultiOrderComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0:
        int[] r0 = (int[]) a, r1 = (int[]) b;
        return Integer.compare(r0[0], r1[0]);
            default:
        JSONObject o1 = (JSONObject) a, o2 = (JSONObject) b;
        long t1 = 0;
        long t2 = 0;
        try {
            // A missing or unparsable createdAt leaves the time at 0 (the epoch), so such entries
            // sort after every dated one.
            t1 = java.time.OffsetDateTime.parse(o1.optString("createdAt")).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            t2 = java.time.OffsetDateTime.parse(o2.optString("createdAt")).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        // t2 comes first to reverse the order: 2000 ms sorts before 1000 ms.
        return Long.compare(t2, t1);
        }
    }
}
