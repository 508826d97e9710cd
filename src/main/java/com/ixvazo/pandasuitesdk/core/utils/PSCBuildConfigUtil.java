/*
 * Reads a public static field of the host app's BuildConfig class by reflection, because this
 * library cannot refer to that class directly. It tries several package names in turn and returns
 * the supplied default, or null, when every attempt fails. Any exception, whether the class is
 * missing, the field is missing or the field is not accessible, moves it on to the next attempt.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class PSCBuildConfigUtil {
    public static Object getBuildConfigValue(String name) {
        return getBuildConfigValue(name, null);
    }

    public static Object getBuildConfigValue(String name, Object defaultValue) {
        Context context = PSCActivityUtil.getGlobalContext();
        // An optional string resource named build_config_package can name the package that holds
        // BuildConfig; 0 means the resource does not exist.
        int packageNameId = context.getResources().getIdentifier("build_config_package", "string", context.getPackageName());
        Object value = null;
        try {
            if (packageNameId != 0) {
                Class<?> clazz = Class.forName(context.getString(packageNameId) + ".BuildConfig");
                Field field = clazz.getField(name);
                // Passing null works because the field is static.
                value = field.get(null);
            } else {
                Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
                Field field = clazz.getField(name);
                value = field.get(null);
            }
        } catch (Exception e) {
            try {
                Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
                Field field = clazz.getField(name);
                value = field.get(null);
            } catch (Exception f) {
                try {
                    String debugSuffix = ".debug";
                    // Strips ".debug" from the package name, for example "com.example.app.debug"
                    // becomes "com.example.app". This covers builds whose application ID has a
                    // suffix but whose BuildConfig stays in the base package.
                    String packageId = context.getPackageName().replace(debugSuffix, "");
                    Class<?> clazz = Class.forName(packageId + ".BuildConfig");
                    Field field = clazz.getField(name);
                    value = field.get(null);
                } catch (Exception g) {
                    value = defaultValue;
                }
            }
        }

        return value;
    }
}
