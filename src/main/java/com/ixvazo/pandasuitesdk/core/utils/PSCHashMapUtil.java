/*
 * Looks up a map value under several spellings of the key, using Guava's CaseFormat to convert it.
 * It tries the key as given, then its lower_underscore form, then that form with a leading
 * underscore. For example "fontSize" is tried as "fontSize", "font_size" and "_font_size". A key
 * mapped to null counts as absent, and the method returns null when no spelling matches.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import com.google.common.base.CaseFormat;

import java.util.LinkedHashMap;

public class PSCHashMapUtil {
    public static Object getValue(@SuppressWarnings("rawtypes") LinkedHashMap hashMap, String key) {
        Object value = null;
        if (hashMap.get(key) != null) {
            value = hashMap.get(key);
        } else {
            key = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, key);
            if (hashMap.get(key) != null) {
                value = hashMap.get(key);
            } else if (hashMap.get("_" + key) != null) {
                value = hashMap.get("_" + key);
            }
        }
        return value;
    }
}
