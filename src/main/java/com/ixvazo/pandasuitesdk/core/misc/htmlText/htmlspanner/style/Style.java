/*
 * Immutable-by-convention text style passed down the tag tree. Each setter copies every field into
 * a new instance and changes one, so a parent's Style is never altered by a child's changes. A
 * null field means "not set", and FontHandler.pushSpans pushes no span for it.
 */
package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.style;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.FontFamily;

/**
 * The text style in force at a node; each "set" returns a changed copy.
 */
public class Style {
    public enum FontWeight { NORMAL, BOLD }
    public enum FontStyle { NORMAL, ITALIC }
    public enum TextDecoration { NONE, UNDERLINE, LINE_THROUGH }

    private FontFamily fontFamily;
    /**
     * Boxed types let null mean "unset", which differs from 0.
     */
    private Float fontSizePixels;
    private Float fontSizeRelative;
    private Integer color;
    private FontWeight fontWeight;
    private FontStyle fontStyle;
    private TextDecoration textDecoration;

    /**
     * The copy is shallow: the FontFamily reference is shared between copies.
     */
    private Style copy() {
        Style style = new Style();
        style.fontFamily = fontFamily;
        style.fontSizePixels = fontSizePixels;
        style.fontSizeRelative = fontSizeRelative;
        style.color = color;
        style.fontWeight = fontWeight;
        style.fontStyle = fontStyle;
        style.textDecoration = textDecoration;
        return style;
    }

    public Style setFontFamily(FontFamily family) {
        Style style = copy();
        style.fontFamily = family;
        return style;
    }

    /**
     * Setting pixels clears the relative size, so the two are never both set.
     */
    public Style setFontSizePixels(float pixels) {
        Style style = copy();
        style.fontSizePixels = pixels;
        style.fontSizeRelative = null;
        return style;
    }

    /**
     * A negative proportion is also used to carry a density-independent pixel size.
     */
    public Style setFontSizeRelative(float proportion) {
        Style style = copy();
        style.fontSizeRelative = proportion;
        style.fontSizePixels = null;
        return style;
    }

    public Style setColor(int value) {
        Style style = copy();
        style.color = value;
        return style;
    }

    public Style setFontWeight(FontWeight weight) {
        Style style = copy();
        style.fontWeight = weight;
        return style;
    }

    public Style setFontStyle(FontStyle value) {
        Style style = copy();
        style.fontStyle = value;
        return style;
    }

    public Style setTextDecoration(TextDecoration decoration) {
        Style style = copy();
        style.textDecoration = decoration;
        return style;
    }

    public FontFamily getFontFamily() {
        return fontFamily;
    }

    public Float getFontSizePixels() {
        return fontSizePixels;
    }

    public Float getFontSizeRelative() {
        return fontSizeRelative;
    }

    public Integer getColor() {
        return color;
    }

    public FontWeight getFontWeight() {
        return fontWeight;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public TextDecoration getTextDecoration() {
        return textDecoration;
    }
}
