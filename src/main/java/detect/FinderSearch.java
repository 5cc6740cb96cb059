/*
 * Finds alignment-pattern centres in a BitGrid. A caller scanning rows passes each horizontal
 * three-run match to confirmCenter. confirmCenter rechecks it along the column with
 * crossCheckVertical, which uses matchesPattern to judge the vertical runs. The first sighting of
 * a centre is stored in candidates. A later sighting within one estimated module on both axes, and
 * of similar size, returns a DetectResult that averages the two. The candidates list is the only
 * state kept between calls.
 */
package detect;

import grid.BitGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks for an alignment pattern (a black module inside a white ring inside a black ring) in a
 * window of the image. Rows are scanned by the caller; a black-white-black... run of three that
 * fits the module size is confirmed here by a vertical cross-check. A centre seen once is kept in
 * candidates; seeing it again confirms it.
 */
public final class FinderSearch {
    public final BitGrid image;
    public final int startX;
    public final int startY;
    public final int width;
    public final int height;
    public final float moduleSize;
    /** Centres seen once so far, in the order found. */
    public final List<DetectResult> candidates = new ArrayList<>();

    public FinderSearch(BitGrid image, int startX, int startY, int width, int height, float moduleSize) {
        this.image = image;
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
        this.moduleSize = moduleSize;
    }

    /** True when each of the three runs is within half a module of the module size. */
    public boolean matchesPattern(int[] stateCount) {
        // A run passes when it differs from moduleSize by less than half of it. With moduleSize 4,
        // runs of 3 to 5 pass, while 2 and 6 fail because their difference of 2 equals the limit.
        float maxVariance = moduleSize / 2.0f;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(moduleSize - stateCount[i]) >= maxVariance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks a horizontal run ending at column j of row i vertically. Returns the pattern when a
     * candidate near the same centre and size was already seen (with both estimates averaged);
     * otherwise records the new candidate and returns null.
     */
    public DetectResult confirmCenter(int i, int j, int[] stateCount) {
        int total = stateCount[0] + stateCount[1] + stateCount[2];
        float centerJ = centerFromEnd(stateCount, j);
        // The vertical check allows each run up to twice the horizontal centre run, and compares
        // its own total with the horizontal total.
        float centerI = crossCheckVertical(i, (int) centerJ, 2 * stateCount[1], total);
        if (Float.isNaN(centerI)) {
            return null;
        }
        // The three runs span three modules, so runs of {4, 5, 3} give 12 / 3 = 4.0 pixels per
        // module.
        float estimatedModuleSize = total / 3.0f;
        for (DetectResult center : candidates) {
            if (Math.abs(centerI - center.y) <= estimatedModuleSize
                    && Math.abs(centerJ - center.x) <= estimatedModuleSize) {
                float sizeDiff = Math.abs(estimatedModuleSize - center.moduleSize);
                // Sizes match when they differ by at most one pixel or by at most the stored size;
                // a stored size of 4.0 accepts any new estimate from 0 to 8.
                if (sizeDiff <= 1.0f || sizeDiff <= center.moduleSize) {
                    return new DetectResult(
                            (center.x + centerJ) / 2.0f,
                            (center.y + centerI) / 2.0f,
                            (center.moduleSize + estimatedModuleSize) / 2.0f);
                }
            }
        }
        // An unmatched centre is kept for later calls; when several stored centres are near, the
        // loop returns the first match in insertion order.
        candidates.add(new DetectResult(centerJ, centerI, estimatedModuleSize));
        return null;
    }

    // The run ends at end; its centre is the middle of the black run, e.g. runs {1,2,1} ending
    // at 10 give 10 - 1 - 1 = 8.
    private static float centerFromEnd(int[] stateCount, int end) {
        return (end - stateCount[2]) - stateCount[1] / 2.0f;
    }

    /**
     * Walks up and down column centerJ from row startI, counting white-black-white runs of at most
     * maxCount pixels each. Returns the vertical centre, or NaN when the runs do not fit the
     * pattern or differ too much from the horizontal total.
     */
    private float crossCheckVertical(int startI, int centerJ, int maxCount, int originalTotal) {
        int maxI = image.height;
        int[] stateCount = new int[3];
        int i = startI;
        // Up through the black centre, then the white ring above it.
        while (i >= 0 && image.get(centerJ, i) && stateCount[1] <= maxCount) {
            stateCount[1]++;
            i--;
        }
        // Reaching the top edge while still inside the black run drops the candidate, since the
        // white ring above cannot be measured.
        if (i < 0 || stateCount[1] > maxCount) {
            return Float.NaN;
        }
        while (i >= 0 && !image.get(centerJ, i) && stateCount[0] <= maxCount) {
            stateCount[0]++;
            i--;
        }
        if (stateCount[0] > maxCount) {
            return Float.NaN;
        }
        // Down through the rest of the black centre, then the white ring below it.
        i = startI + 1;
        // The downward pass starts one row below startI, so the start pixel already counted on the
        // way up is not counted twice in stateCount[1].
        while (i < maxI && image.get(centerJ, i) && stateCount[1] <= maxCount) {
            stateCount[1]++;
            i++;
        }
        // Reaching the bottom edge while still in black rejects the candidate, like the top-edge
        // case.
        if (i == maxI || stateCount[1] > maxCount) {
            return Float.NaN;
        }
        while (i < maxI && !image.get(centerJ, i) && stateCount[2] <= maxCount) {
            stateCount[2]++;
            i++;
        }
        if (stateCount[2] > maxCount) {
            return Float.NaN;
        }
        int total = stateCount[0] + stateCount[1] + stateCount[2];
        // The vertical total must stay within 40% of the horizontal one. With originalTotal 10, a
        // difference of 3 gives 15 < 20 and passes, while a difference of 4 gives 20 and fails, so
        // totals 7 to 13 are accepted.
        if (5 * Math.abs(total - originalTotal) >= 2 * originalTotal) {
            return Float.NaN;
        }
        // i now sits just past the lower white run, so centerFromEnd measures back from it exactly
        // as the horizontal case measures from the run end.
        return matchesPattern(stateCount) ? centerFromEnd(stateCount, i) : Float.NaN;
    }
}
