/*
 * Caches Typefaces by font full name, loading each one from a file that PSCAssetsUtil has already
 * stored. The file is found by building the font's URL on the data host, of the form
 * <host>/fonts/<folder>/<filename>. That URL is hashed into the local asset path, so the file must
 * have been stored under exactly that URL.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.graphics.Typeface;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class PSCFontUtil {
    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * Returns null for any font that was never registered or that failed to load.
     */
    public static Typeface getTypeFace(String fontName) {
        if (typefaceCache.containsKey(fontName)) { return typefaceCache.get(fontName); }
        return null;
    }

    @SuppressWarnings("rawtypes")
    public static void registerTypeFace(String folderName, LinkedHashMap data) {
        String fullName = (String) data.get("fullName");

        // A name already in the cache is never reloaded. A failed load is only logged and not
        // cached, so a later call tries again.
        if (!typefaceCache.containsKey(fullName)) {
            String filename = (String) data.get("filename");
            String fontUrl = PSCWebServices.PSC_DATA_HOST() + "/fonts/" + folderName + "/" + filename;

            File file = PSCAssetsUtil.getFile(fontUrl);
            if (file != null) {
                try {
                    Typeface typeface = Typeface.createFromFile(file);
                    typefaceCache.put(fullName, typeface);
                } catch (Throwable e) {
                    PSCDebug.log().e(e, "%s", filename);
                }
            }
        }
    }
}
