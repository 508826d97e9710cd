/*
 * Constants for the SDK version number, a key string for it, and a version threshold.
 */
package com.ixvazo.pandasuitesdk.core.define;

public class PSCDefine {

    public static final int PSC_SDK_VERSION = 5;
    public static final String PSC_SDK_VERSION_KEY = "com.ixvazo.pandasuitesdk.sdk_version";
    public static final int PSC_OLDER_NEED_TO_BE_CLEAN_SDK_VERSION = 5;

}
