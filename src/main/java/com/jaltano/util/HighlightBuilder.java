/*
 * Builds styled text from a template by filling in placeholders one at a time and styling each
 * inserted value. Each replacePlaceholder call looks first for the next numbered placeholder %N$s,
 * then for a plain %s, replaces the first match, and records the inserted range that applyColor
 * and applyStyle then use.
 */
package com.jaltano.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

public class HighlightBuilder {
    private final SpannableStringBuilder builder;
    private final List<StringBuilder> templates;
    private int placeholderIndex = 0;
    private int spanStart = 0;
    private int spanEnd = 0;

    public HighlightBuilder(String template) {
        builder = new SpannableStringBuilder(template);
        templates = new ArrayList<>();
        templates.add(new StringBuilder("%1$s"));
        templates.add(new StringBuilder("%s"));
        spanEnd = builder.length();
    }

    /**
     * 替换占位符
     */
    public HighlightBuilder replacePlaceholder(String with) {
        int start;
        placeholderIndex++;
        // Rewrites the digits between '%' and '$' with the counter, so "%1$s" becomes "%2$s" on
        // the second call; with template "Pay %1$s" and "10", the span covers "10" from 4 to 6.
        templates.get(0).replace(1, templates.get(0).indexOf("$"), String.valueOf(placeholderIndex));
        for (StringBuilder template : templates) {
            start = builder.toString().indexOf(template.toString());
            if (start > -1) {
                spanStart = start;
                spanEnd = start + template.length();
                builder.replace(spanStart, spanEnd, with);
                spanEnd = spanStart + with.length();
                break;
            } else {
                // When neither placeholder is found, the range shrinks to empty at the previous
                // span's end.
                spanStart = spanEnd;
            }
        }
        return this;
    }

    /**
     * 应用颜色
     */
    public HighlightBuilder applyColor(int color) {
        builder.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public HighlightBuilder applyStyle(int style) {
        builder.setSpan(new StyleSpan(style), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * Returns the live builder, not a copy.
     */
    public SpannableStringBuilder build() {
        placeholderIndex = 0;
        spanStart = 0;
        spanEnd = 0;
        return builder;
    }
}
