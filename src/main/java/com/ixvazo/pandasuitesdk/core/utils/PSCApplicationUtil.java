/*
 * Answers questions about how the app was built, caching each answer in a static int. The value is
 * -1 until the first call, then 0 for false or 1 for true. A Panda viewer build counts as the
 * Development environment and any other build counts as Production. The text and XWalk debug
 * switches take effect only in a debuggable build.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class PSCApplicationUtil {
    public enum PSCEnvironmentType {
        Development,
        Production
    }

    /**
     * Tri-state cache: -1 not yet computed, 0 false, 1 true. The same scheme is used for
     * appDebugState.
     */
    private static int pandaViewerState = -1;
    private static int appDebugState = -1;

    private static int textDebugFlag = 0;
    private static int xWalkDebugFlag = 0;

    public static String getApplicationId() {
        return PSCActivityUtil.getGlobalContext().getPackageName();
    }

    public static PSCEnvironmentType getEnvironmentType() {
        if (isPandaViewer()) {
            return PSCEnvironmentType.Development;
        } else {
            return PSCEnvironmentType.Production;
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from the manifest once. An exception counts as not debuggable, and
     * that result is cached too.
     */
    public static Boolean isAppDebug() {
        if (PSCApplicationUtil.appDebugState == -1) {
            Context context = PSCActivityUtil.getGlobalContext();
            try {
                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    PSCApplicationUtil.appDebugState = 1;
                } else {
                    PSCApplicationUtil.appDebugState = 0;
                }
            } catch (Exception e) {
                PSCApplicationUtil.appDebugState = 0;
            }
        }
        return PSCApplicationUtil.appDebugState == 1;
    }

    public static Boolean isPandaViewer() {
        if (PSCApplicationUtil.pandaViewerState == -1) {
            // Reads the IS_PANDA_VIEWER BuildConfig field, defaulting to false when it cannot be
            // found.
            PSCApplicationUtil.pandaViewerState = ((Boolean) PSCBuildConfigUtil.getBuildConfigValue("IS_PANDA_VIEWER", false)) ? 1 : 0;
        }
        return PSCApplicationUtil.pandaViewerState == 1;
    }

    public static Boolean isTextDebug() {
        return PSCApplicationUtil.textDebugFlag == 1 && PSCApplicationUtil.isAppDebug();
    }

    public static Boolean isXWalkDebug() {
        return PSCApplicationUtil.xWalkDebugFlag == 1 && PSCApplicationUtil.isAppDebug();
    }
}
