package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;

/**
 * Spans gathered while the tree is walked, applied once the text is complete. Inner nodes are
 * handled before the nodes around them, so spans are applied in reverse: an inner span is set last
 * and wins over an outer one of the same kind.
 */
public class SpanStack {
    private final ArrayList<SpanCallback> callbacks = new ArrayList<>();

    public void pushSpan(final Object span, final int start, final int end) {
        // An empty or inverted range pushes nothing, so zero-length nodes add no span.
        if (end > start) {
            callbacks.add(new SpanCallback() {
                @Override
                public void applySpan(HtmlSpanner spanner, SpannableStringBuilder contents) {
                    // The end is clamped to the final text length, because setSpan throws when a
                    // span ends past the text.
                    contents.setSpan(span, start, Math.min(end, contents.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            });
        }
    }

    /**
     * Unlike the overload above, this does no range check; the callback sets its own span.
     */
    public void pushSpan(SpanCallback callback) {
        callbacks.add(callback);
    }

    public void applySpans(HtmlSpanner spanner, SpannableStringBuilder builder) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            callbacks.get(i).applySpan(spanner, builder);
        }
    }
}
