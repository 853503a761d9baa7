/*
 * Builds a spannable copy of a text in which every matching substring is coloured, with one span
 * per occurrence.
 */
package com.vellelix.cleanmyphone.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

/**
 * Colours parts of a text.
 */
public class HighlightUtils {

    /**
     * The text with every occurrence of each part in the given colour.
     */
    public static CharSequence highlight(int color, String text, String... parts) {
        SpannableString spannable = new SpannableString(text);
        for (String part : parts) {
            // Empty parts are skipped, because matching one would never move the search forward.
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            int index = text.indexOf(part);
            while (index >= 0) {
                spannable.setSpan(new ForegroundColorSpan(color), index, index + part.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of each match, so overlapping occurrences are
                // not coloured twice: "aa" in "aaa" marks only the first two characters.
                index = text.indexOf(part, index + part.length());
            }
        }
        return spannable;
    }
}
