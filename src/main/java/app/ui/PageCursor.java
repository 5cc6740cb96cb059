/*
 * Lets one list run at most one page request at a time. begin hands out a fresh request object,
 * and a reply counts only while isPendingFor still matches that same object and details flag. All
 * three methods lock on the cursor because replies arrive from worker threads.
 */
package app.ui;

import android.widget.LinearLayout;

/**
 * Paging state of one asset list: the page container it was built in, the list container, and
 * the one page request in flight. A request is a Point whose x is the row offset and y the page
 * size; PreviewLoadTask2 carries it, and ModelRefreshTask / AccountActionTask hand it back.
 */
public final class PageCursor {
    public final LinearLayout page;
    public final LinearLayout list;
    /** Request in flight, or null. */
    public Point pending;
    public boolean pendingDetails;
    /** Rows merged so far, and whether the server has no more. */
    public int loaded;
    public boolean exhausted;

    public PageCursor(LinearLayout page, LinearLayout list) {
        this.page = page;
        this.list = list;
    }

    /** Claims the next page of pageSize rows; null while another request is in flight or all rows are loaded. */
    public synchronized Point begin(int pageSize, boolean details) {
        if (pending != null || exhausted) return null;
        // The request starts at the number of rows already merged. For example, with loaded 40 and
        // pageSize 20 the new request covers rows 40 onward.
        pending = new Point(loaded, pageSize, 0);
        pendingDetails = details;
        return pending;
    }

    public synchronized boolean isPendingFor(Point request, boolean details) {
        // The comparison is by identity, not equals. An answer for an older request that was
        // released and replaced is rejected even when its numbers match the new one.
        return request != null && pending == request && pendingDetails == details;
    }

    /** Ends the request; a later answer for it is no longer pending. */
    public synchronized void release(Point request, boolean details) {
        // Only pending is cleared here. loaded and exhausted are left for whoever merges the rows
        // to update.
        if (isPendingFor(request, details)) pending = null;
    }
}
