/*
 * Adds strikethrough spans for strike tags in Html.fromHtml: it marks where each opening tag falls
 * and turns that mark into a span when the matching closing tag arrives.
 */
package com.teltania.habitbull;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Strikes through the text of <strike> tags for Html.fromHtml.
 */
public class StrikeThroughTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!tag.equalsIgnoreCase("strike")) {
            return;
        }
        if (opening) {
            // A zero-length mark at the current end records where the struck text starts.
            output.setSpan(new StrikethroughSpan(), output.length(), output.length(), Spannable.SPAN_MARK_MARK);
        } else {
            StrikethroughSpan[] spans = output.getSpans(0, output.length(), StrikethroughSpan.class);
            for (int i = spans.length - 1; i >= 0; i--) {
                int start = output.getSpanStart(spans[i]);
                // Only the mark flag identifies a tag that is still open; the last such span in
                // the array is removed and replaced, and a tag with no text inside gets no span.
                if (output.getSpanFlags(spans[i]) == Spannable.SPAN_MARK_MARK) {
                    output.removeSpan(spans[i]);
                    if (start != output.length()) {
                        output.setSpan(new StrikethroughSpan(), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                }
            }
        }
    }
}
