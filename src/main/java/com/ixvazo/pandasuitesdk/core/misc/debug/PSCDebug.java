/*
 * Provides one shared logger for the SDK, created on first use and then cached. Debug builds get
 * an Android logger loaded by class name at the verbose level. Any failure there, or a non-debug
 * build, yields a base PSCLogger at LEVEL_NONE, whose methods do nothing.
 */
package com.ixvazo.pandasuitesdk.core.misc.debug;

import com.ixvazo.pandasuitesdk.core.misc.debug.logger.PSCLogger;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;

import java.lang.reflect.Constructor;

public class PSCDebug {

    /**
     * Higher numbers mean more output, from errors at 1 up to verbose at 5. -1 turns logging off.
     */
    public final static int LEVEL_VERBOSE = 5;
    public final static int LEVEL_DEBUG = 4;
    public final static int LEVEL_INFO = 3;
    public final static int LEVEL_WARNING = 2;
    public final static int LEVEL_ERROR = 1;
    public final static int LEVEL_NONE = -1;

    // Private
    private static PSCLogger logger;
    private static final int DEBUG_LOG_LEVEL = LEVEL_VERBOSE;

    public static PSCLogger log() {

        if (logger == null) {

            // Application is debug
            if (PSCApplicationUtil.isAppDebug()) {

                // Android Logger

                try {
                    // Loading by reflection means a missing class, a missing int constructor or a
                    // failing constructor only lands in the catch, which leads to the silent
                    // fallback.
                    Class<?> loggerClass = Class.forName("com.ixvazo.pandasuitesdk.core.misc.debug.logger.PSCAndroidLogger");
                    Constructor loggerConstructor = loggerClass.getConstructor(int.class);
                    logger = (PSCLogger)loggerConstructor.newInstance(DEBUG_LOG_LEVEL);
                } catch (Exception ex) {
                    logger = null;
                }
            }

            // Nothing

            if (logger == null) {
                logger = new PSCLogger(LEVEL_NONE);
            }
        }

        return logger;
    }
}
