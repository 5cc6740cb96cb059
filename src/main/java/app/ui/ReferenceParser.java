package app.ui;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds numbered image and video references in text.
 */
public abstract class ReferenceParser {

    public static final Pattern IMAGE_REF_PATTERN = Pattern.compile("@图([0-9]+)");
    public static final Pattern VIDEO_REF_PATTERN = Pattern.compile("@视频([0-9]+)");

    /**
     * Scan {@code value} for occurrences matching {@code pattern} and collect
     * {start, end, index} triples for indices that are valid (in-range) for
     * the given attachment {@code count}.
     */
    public static void collectReferenceRanges(ArrayList out, String value, Pattern pattern, int count) {
        // With no attachments no index can be in range, so the scan is skipped and out is left
        // unchanged.
        if (count < 1) {
            return;
        }
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            String indexValue = matcher.group(1);
            int index;
            try {
                // Digit runs too long for an int throw here and are skipped.
                index = Integer.parseInt(indexValue);
            } catch (NumberFormatException e) {
                continue;
            }
            // Keeps only 1..count written without leading zeros. For example, "@图01" parses to 1,
            // but "1" differs from "01", so it is skipped.
            if (index < 1 || index > count || !indexValue.equals(Integer.toString(index))) {
                continue;
            }
            out.add(new int[]{matcher.start(), matcher.end(), index});
        }
    }
}
