package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner;

/**
 * Generic FontResolver interface.
 * Maps the named font families in style sheets to FontFamily instances.
 */
public interface FontResolver {

    /**
     * @return an internally configured default font, which may or may not be related to the current HtmlSpanner font-family.
     */
    public FontFamily getDefaultFont();

    /**
     * @return the closest possible match in the FontResolver repertoire
     */
    public FontFamily getFont(String fontFamilies);

    /**
     * @return the closest possible match for 'serif' in the FontResolver repertoire
     */
    public FontFamily getSerifFont();

    /**
     * @return the closest possible match for 'sans-serif' in the FontResolver repertoire
     */
    public FontFamily getSansSerifFont();

    /**
     * @return the closest possible match for 'monospace' in the FontResolver repertoire
     */
    public FontFamily getMonoSpaceFont();
}
