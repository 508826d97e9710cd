/*
 * Provides the base URLs for the SDK's web services. Each getter reads its host once from the
 * build configuration, falls back to a fixed default when the lookup yields null, and keeps the
 * result in a static field. Later calls return the cached value, so a changed build value is not
 * seen until the process restarts.
 */
package com.ixvazo.pandasuitesdk.core.ws;

import com.ixvazo.pandasuitesdk.core.utils.PSCBuildConfigUtil;

public class PSCWebServices {

    private static String cachedHost;
    private static String cachedDataHost;
    private static String cachedPopeyeHost;

    /**
     * The cached value is never null once set, so the build-config lookup runs at most once here
     * unless two threads race past the null check.
     */
    public static String PSC_DATA_HOST() {
        if (cachedDataHost != null) {
            return cachedDataHost;
        }

        final String host = (String) PSCBuildConfigUtil.getBuildConfigValue("PSC_DATA_HOST", "https://data.platform.example");

        // The default is applied a second time because the lookup may still return null even
        // though it was given the same default.
        cachedDataHost = host != null ? host : "https://data.platform.example";

        return cachedDataHost;
    }

    public static String PSC_HOST() {
        if (cachedHost != null) {
            return cachedHost;
        }

        final String host = (String) PSCBuildConfigUtil.getBuildConfigValue("PSC_HOST", "https://platform.example");

        cachedHost = host != null ? host : "https://platform.example";

        return cachedHost;
    }

    public static String PSC_POPEYE_HOST() {
        if (cachedPopeyeHost != null) {
            return cachedPopeyeHost;
        }

        final String host = (String) PSCBuildConfigUtil.getBuildConfigValue("PSC_POPEYE_HOST", "https://popeye.platform.example");

        cachedPopeyeHost = host != null ? host : "https://popeye.platform.example";

        return cachedPopeyeHost;
    }

}
