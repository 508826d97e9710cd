/*
 * Builds Android spans for a font-like tag. handleTagNode derives a new Style from the node's
 * face, size and color attributes, starting from the style it is given. pushSpans then queues one
 * span per set property on the SpanStack over start..end. The spanner must be set before
 * handleTagNode, because it supplies both the styling switch and the font resolver.
 */
package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.handlers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.HtmlSpanner;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.SpanStack;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

/**
 * Handles a font-like tag (font, span): its "face", "size" and "color" attributes change the
 * style in force, and the node's text gets spans for that style. Sizes are "px" (pixels), "ps"
 * (density-independent pixels), "%" or "em" (relative to the text around).
 */
public class FontHandler {
    /**
     * Read by handleTagNode for isAllowStyling and getFontResolver, so it must be non-null by
     * then.
     */
    private HtmlSpanner spanner;

    public void setSpanner(HtmlSpanner spanner) {
        this.spanner = spanner;
    }

    public HtmlSpanner getSpanner() {
        return spanner;
    }

    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, Style style, SpanStack spanStack) {
        // When styling is off, the attributes are ignored, but spans for the style passed in are
        // still pushed below.
        if (spanner.isAllowStyling()) {
            String face = node.getAttributeByName("face");
            if (face != null) {
                style = style.setFontFamily(spanner.getFontResolver().getFont(face));
            }
            String size = node.getAttributeByName("size");
            if (size != null) {
                style = applySize(style, size.trim());
            }
            String color = node.getAttributeByName("color");
            if (color != null) {
                try {
                    // On a parse failure the style keeps its earlier colour, because the
                    // assignment never runs.
                    style = style.setColor(Color.parseColor(color.trim()));
                } catch (IllegalArgumentException e) {
                    // an unknown colour leaves the text colour as it is
                }
            }
        }
        pushSpans(style, start, end, spanStack);
    }

    private static Style applySize(Style style, String size) {
        try {
            // Both suffixes are two characters, so one substring strips either.
            if (size.endsWith("px") || size.endsWith("ps")) {
                float value = Float.parseFloat(size.substring(0, size.length() - 2));
                // "ps" is stored as a negative relative size. For example "12ps" becomes -12,
                // which pushSpans turns into AbsoluteSizeSpan(12, dip = true), while "12px" stays
                // 12 pixels.
                return size.endsWith("ps") ? style.setFontSizeRelative(-value) : style.setFontSizePixels(value);
            } else if (size.endsWith("%")) {
                // "150%" gives 150 / 100 = 1.5.
                return style.setFontSizeRelative(Float.parseFloat(size.substring(0, size.length() - 1)) / 100f);
            } else if (size.endsWith("em")) {
                // "1.2em" gives a relative size of 1.2.
                return style.setFontSizeRelative(Float.parseFloat(size.substring(0, size.length() - 2)));
            }
        } catch (NumberFormatException e) {
            // an unreadable size leaves the size as it is
        }
        // A size with no recognised suffix, such as "3", also ends up here unchanged.
        return style;
    }

    /**
     * Pushes a span for every property the style sets. (A negative relative size carries a "ps"
     * size in density-independent pixels.)
     */
    public static void pushSpans(Style style, int start, int end, SpanStack spanStack) {
        if (style.getFontFamily() != null) {
            final Typeface typeface = style.getFontFamily().getTypeface();
            spanStack.pushSpan(new MetricAffectingSpan() {
                @Override
                public void updateMeasureState(TextPaint paint) {
                    paint.setTypeface(typeface);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setTypeface(typeface);
                }
            }, start, end);
        }
        // At most one of these two is set, since Style clears the other on each set. Pixels are
        // rounded, so 13.6 becomes 14.
        if (style.getFontSizePixels() != null) {
            spanStack.pushSpan(new AbsoluteSizeSpan(Math.round(style.getFontSizePixels()), false), start, end);
        } else if (style.getFontSizeRelative() != null) {
            float relative = style.getFontSizeRelative();
            // Negative means "ps", so -12 becomes a 12 dip absolute size; positive 1.5 becomes a
            // 1.5× RelativeSizeSpan.
            spanStack.pushSpan(relative < 0 ? new AbsoluteSizeSpan(Math.round(-relative), true) : new RelativeSizeSpan(relative), start, end);
        }
        if (style.getColor() != null) {
            spanStack.pushSpan(new ForegroundColorSpan(style.getColor()), start, end);
        }
        // Bold and italic are pushed as separate spans, so both apply when both are set.
        if (style.getFontWeight() == Style.FontWeight.BOLD) {
            spanStack.pushSpan(new StyleSpan(Typeface.BOLD), start, end);
        }
        if (style.getFontStyle() == Style.FontStyle.ITALIC) {
            spanStack.pushSpan(new StyleSpan(Typeface.ITALIC), start, end);
        }
        if (style.getTextDecoration() == Style.TextDecoration.UNDERLINE) {
            spanStack.pushSpan(new UnderlineSpan(), start, end);
        } else if (style.getTextDecoration() == Style.TextDecoration.LINE_THROUGH) {
            spanStack.pushSpan(new StrikethroughSpan(), start, end);
        }
    }
}
