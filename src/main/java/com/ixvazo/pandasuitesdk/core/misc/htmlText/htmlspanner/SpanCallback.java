package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner;

import android.text.SpannableStringBuilder;

/**
 * A callback interface for applying spans to the built text.
 */
public interface SpanCallback {
    /**
     * This receives the spanner and the text being built, so spans can be added to it.
     */
    public void applySpan(HtmlSpanner spanner, SpannableStringBuilder contents);
}
