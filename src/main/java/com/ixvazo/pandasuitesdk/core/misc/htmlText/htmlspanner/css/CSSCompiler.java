/*
 * Maps a single CSS property and value to a function that later derives a new Style. Only
 * "text-decoration" is recognised, and any other property gives null, so callers must check for
 * it.
 */
package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.css;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.HtmlSpanner;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.style.Style;

/**
 * Turns a CSS declaration into a change of Style.
 */
public class CSSCompiler {

    public interface StyleUpdater {
        Style updateStyle(Style style, HtmlSpanner spanner);
    }

    /**
     * The updater for property: value, or null for a declaration it does not know.
     */
    public static StyleUpdater getStyleUpdater(String property, String value) {
        if ("text-decoration".equalsIgnoreCase(property)) {
            // The value is normalised once, when the updater is built, so " Underline " matches
            // "underline".
            final String decoration = value.trim().toLowerCase();
            return new StyleUpdater() {
                @Override
                public Style updateStyle(Style style, HtmlSpanner spanner) {
                    if (decoration.equals("underline")) {
                        return style.setTextDecoration(Style.TextDecoration.UNDERLINE);
                    } else if (decoration.equals("line-through")) {
                        return style.setTextDecoration(Style.TextDecoration.LINE_THROUGH);
                    }
                    // Any other value, such as "none" or "overline", clears the decoration rather
                    // than keeping the inherited one.
                    return style.setTextDecoration(Style.TextDecoration.NONE);
                }
            };
        }
        return null;
    }
}
