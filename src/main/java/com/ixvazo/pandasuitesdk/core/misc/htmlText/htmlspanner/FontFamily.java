/*
 * Immutable pair of a font name and the Typeface that draws it. Both are set once in the
 * constructor and only read afterwards.
 */
package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner;

import android.graphics.Typeface;

/**
 * A named font and the typeface that draws it.
 */
public class FontFamily {
    private final String name;
    private final Typeface typeface;

    public FontFamily(String name, Typeface typeface) {
        this.name = name;
        this.typeface = typeface;
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
