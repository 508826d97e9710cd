package com.ixvazo.pandasuitesdk.core.misc.htmlText;

import android.graphics.Typeface;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.FontFamily;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.FontResolver;
import com.ixvazo.pandasuitesdk.core.utils.PSCFontUtil;

import java.util.HashMap;

/**
 * Basic implementation of FontResolver.
 * <p/>
 * Font families are looked up through PSCFontUtil and cached by name.
 */
public class PSCFontResolver implements FontResolver {

    private FontFamily defaultFamily;
    private HashMap<String, FontFamily> fontCache;

    private static PSCFontResolver instance;

    /**
     * One resolver is shared so its font cache is reused; the constructor stays public for
     * separate instances.
     */
    public static PSCFontResolver resolver() {
        if (instance == null) {
            instance = new PSCFontResolver();
        }
        return instance;
    }

    public PSCFontResolver() {
        defaultFamily = new FontFamily("default", Typeface.DEFAULT);
        fontCache = new HashMap<String, FontFamily>();
    }

    public FontFamily getDefaultFont() {
        return defaultFamily;
    }

    /**
     * Resolves a FontFamily to load through PSCFontUtil.
     *
     * @param font The name of the FontFamily to load
     * @return The resolved FontFamily, or null if not found.
     */
    protected FontFamily resolveFont(String font) {
        FontFamily result = null;
        // Only fonts that resolve are cached, so an unknown name is looked up through PSCFontUtil
        // again on every call.
        if (!fontCache.containsKey(font)) {

            Typeface tf = PSCFontUtil.getTypeFace(font);
            if (tf != null) {
                result = new FontFamily(font, tf);
                fontCache.put(font, result);
            }
        } else {
            result = fontCache.get(font);
        }
        return result;
    }

    /**
     * Splits the comma separated family list, strips quotes from each name
     * and returns the first family that resolves, or the default family if none does.
     *
     * @return the closest possible match in the FontResolver repertoire
     */
    public FontFamily getFont(String fontfamilies) {
        FontFamily result = null;
        if (fontfamilies != null && fontfamilies.length() > 0) {
            // For example, "'My Font', Other" splits into "'My Font'" and "Other".
            String[] families = fontfamilies.split(",(\\s)*"); // comma with optional space
            String family;
            for (String f : families) {
                family = f;
                // Quotes are removed only when they wrap both ends of the name.
                if (family.startsWith("\"") && family.endsWith("\"")) family = family.substring(1, family.length() - 1);
                if (family.startsWith("'") && family.endsWith("'")) family = family.substring(1, family.length() - 1);
                if ((result = resolveFont(family)) != null) return result;
            }
        }
        // A null or empty list, or one where no family resolves, gives the default family.
        return getDefaultFont();
    }

    /**
     * @return the default family
     */
    public FontFamily getSerifFont() {
        return defaultFamily; // NOT IMPLEMENTED
    }

    /**
     * @return the default family
     */
    public FontFamily getSansSerifFont() {
        return defaultFamily; // NOT IMPLEMENTED
    }

    /**
     * @return the default family
     */
    public FontFamily getMonoSpaceFont() {
        return defaultFamily; // NOT IMPLEMENTED
    }
}
