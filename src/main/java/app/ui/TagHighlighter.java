package app.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.function.IntSupplier;

/**
 * Shows image and video references in an EditText as atomic tags. After each text change it
 * deletes any tag whose text was edited, drops the remaining tag spans, finds references again
 * within the two limits and spans them. Attached as a span, it also sees cursor moves and pushes
 * the cursor out of a tag's interior. The updating and adjustingSelection flags stop its own edits
 * and cursor moves from re-entering the same handler.
 */
public final class TagHighlighter implements TextWatcher, SpanWatcher {
    /**
     * Read on every rebuild, so the limits can change without recreating the watcher; the first
     * caps image references and the second video references.
     */
    public final IntSupplier firstLimit;
    public final IntSupplier secondLimit;
    /**
     * Captured once from the display metrics and passed to each RoundedTagSpan as its scale.
     */
    public final float density;
    public boolean updating;
    public boolean adjustingSelection;

    public TagHighlighter(EditText editText, IntSupplier first, IntSupplier second) {
        firstLimit = first;
        secondLimit = second;
        density = editText.getResources().getDisplayMetrics().density;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // The deletions and spans made in applyTagSpans fire afterTextChanged again, and this
        // early return stops that nested call.
        if (updating) {
            return;
        }
        updating = true;
        try {
            applyTagSpans(editable);
        } finally {
            updating = false;
        }
    }

    @Override
    public final void onSpanAdded(Spannable text, Object what, int start, int end) {
    }

    @Override
    public final void onSpanRemoved(Spannable text, Object what, int start, int end) {
    }

    @Override
    public final void onSpanChanged(Spannable text, Object what, int start, int end, int newStart, int newEnd) {
        // Only selection anchors matter here; every other span change is ignored.
        if (what != Selection.SELECTION_START && what != Selection.SELECTION_END) {
            return;
        }
        if (adjustingSelection || !(text instanceof Editable)) {
            return;
        }
        adjustingSelection = true;
        try {
            adjustSelection((Editable) text);
        } finally {
            adjustingSelection = false;
        }
    }

    public final void applyTagSpans(Editable editable) {
        // These are the spans from the previous pass. If the text under one no longer equals its
        // stored text, the tag was partly edited, so all of what remains of it is deleted: a tag
        // "abc" edited down to "ab" loses "ab" too.
        RoundedTagSpan[] protectedSpans = editable.getSpans(0, editable.length(), RoundedTagSpan.class);
        int[][] deletions = new int[protectedSpans.length][];
        int deletionCount = 0;
        for (RoundedTagSpan span : protectedSpans) {
            int start = editable.getSpanStart(span);
            int end   = editable.getSpanEnd(span);
            // A span that is no longer attached reports a negative start and is skipped.
            if (start < 0 || end < start) {
                continue;
            }
            String current = editable.subSequence(start, end).toString();
            if (!span.text.equals(current)) {
                deletions[deletionCount++] = new int[]{start, end};
            }
        }
        // Ranges are processed from the last recorded one back, so that a deletion does not shift
        // the offsets of ranges recorded before it.
        for (int i = deletionCount - 1; i >= 0; i--) {
            int[] range = deletions[i];
            if (range[1] > range[0]) {
                editable.delete(range[0], range[1]);
            }
        }

        // Clear all existing tag spans before rebuilding them.
        for (RoundedTagSpan span : editable.getSpans(0, editable.length(), RoundedTagSpan.class)) {
            editable.removeSpan(span);
        }

        String text = editable.toString();
        int firstMax = firstLimit.getAsInt();
        int secondMax = secondLimit.getAsInt();
        ArrayList<int[]> matches = new ArrayList<>();
        int[][] ranges;
        if (text == null) {
            ranges = new int[0][];
        } else {
            // Both kinds of reference go into one list, each capped by its own limit, and are then
            // sorted with MultiOrderComparator before spans are set.
            ReferenceParser.collectReferenceRanges(matches, text, ReferenceParser.IMAGE_REF_PATTERN, firstMax);
            ReferenceParser.collectReferenceRanges(matches, text, ReferenceParser.VIDEO_REF_PATTERN, secondMax);
            matches.sort(new MultiOrderComparator(0));
            ranges = matches.toArray(new int[0][]);
        }
        for (int[] range : ranges) {
            CharSequence tag = editable.subSequence(range[0], range[1]);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right at a tag's edge out of the tag.
            editable.setSpan(new RoundedTagSpan(tag.toString(), density), range[0], range[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Attach this watcher as a span once so it also sees selection changes.
        TagHighlighter[] installed = editable.getSpans(0, editable.length(), TagHighlighter.class);
        // Checked by identity so that repeated rebuilds do not attach further copies of this
        // watcher.
        boolean present = false;
        for (TagHighlighter watcher : installed) {
            if (watcher == this) {
                present = true;
                break;
            }
        }
        if (!present) {
            editable.setSpan(this, 0, 0, Spanned.SPAN_POINT_POINT);
        }
        // Run after the rebuild because deletions and newly found tags can leave the cursor inside
        // a tag.
        adjustSelection(editable);
    }

    /**
     * Moves any selection edge that lies strictly inside a tag to that tag's end. For a tag over
     * 5–9, a cursor at 7 moves to 9, while a cursor at 5 or 9 stays where it is. If there is no
     * selection the method returns without changes.
     */
    public static void adjustSelection(Editable editable) {
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd   = Selection.getSelectionEnd(editable);
        if (selectionStart < 0 || selectionEnd < 0) {
            return;
        }
        int expandedStart = selectionStart;
        int expandedEnd   = selectionEnd;
        for (RoundedTagSpan span : editable.getSpans(0, editable.length(), RoundedTagSpan.class)) {
            int start = editable.getSpanStart(span);
            int end   = editable.getSpanEnd(span);
            if (start < 0 || end <= start) {
                continue;
            }
            if (expandedStart > start && expandedStart < end) {
                expandedStart = end;
            }
            if (expandedEnd > start && expandedEnd < end) {
                expandedEnd = end;
            }
        }
        if (expandedStart != selectionStart || expandedEnd != selectionEnd) {
            // This call fires onSpanChanged again, and adjustingSelection stops that call from
            // adjusting the selection a second time.
            Selection.setSelection(editable, expandedStart, expandedEnd);
        }
    }
}
