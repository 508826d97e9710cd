/*
 * Forces each line the span covers to a fixed height by rewriting the font metrics that the layout
 * passes in.
 */
package com.ixvazo.pandasuitesdk.core.misc.htmlText;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

public class PSCFixedLineHeightSpan implements LineHeightSpan.WithDensity {

    private final int lineHeight;

    public PSCFixedLineHeightSpan(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        // The variant without a paint calls the density-aware one with a null paint, which that
        // method never reads.
        chooseHeight(text, start, end, spanstartv, lineHeight, fm, null);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm, TextPaint paint) {
        // the whole fixed height goes above the baseline
        fm.ascent = -this.lineHeight;
        // With zero descent, no space is kept below the baseline for the line.
        fm.descent = 0;
    }
}
