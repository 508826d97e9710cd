/*
 * Detects device capabilities and caches them in static fields, with -1 meaning not yet computed.
 * init reads the screen metrics from the main activity and then warms the GL ES, texture-size and
 * ART caches. Until init runs, the density, width and height getters return -1. The memory check
 * combines the system's low-memory threshold, the caller's priority and whether ART is in use to
 * decide if a given amount of memory can be used.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.pool.PSCPriority;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

@SuppressWarnings("deprecation")
public class PSCDeviceUtil {
    private static int glEsVersion = -1;
    private static int tabletState = -1;
    private static int maxTextureSize = -1;
    private static int artInUseState = -1;
    private static float screenDensity = -1;
    private static int screenWidth = -1;
    private static int screenHeight = -1;

    @SuppressWarnings("deprecation")
    public static int getMaxTextureSize() {
        if (maxTextureSize == -1) {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(dpy, version);

            int[] configsCount = new int[1];
            egl.eglGetConfigs(dpy, null, 0, configsCount);

            int configsNumber = configsCount[0];
            EGLConfig[] configs = new EGLConfig[configsNumber];
            egl.eglGetConfigs(dpy, configs, configsNumber, configsCount);

            int maxFound = 0;
            int[] maxSize = new int[1];
            for (int i = 0; i < configsCount[0]; i++) {
                egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, maxSize);
                if (maxFound < maxSize[0]) {
                    maxFound = maxSize[0];
                }
            }
            egl.eglTerminate(dpy);
            maxTextureSize = Math.max(maxFound, 2048);
        }
        return maxTextureSize;
    }

    public static float getScreenDensity() {
        return screenDensity;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Orders the stored size to match the requested orientation. For a 1080 by 2340 screen,
     * portrait gives (1080, 2340) and landscape gives (2340, 1080), whichever way the screen was
     * held at init.
     */
    public static Point getScreenSize(boolean isPortrait) {
        return isPortrait ? new Point(Math.min(PSCDeviceUtil.getScreenWidth(), PSCDeviceUtil.getScreenHeight()), Math.max(PSCDeviceUtil.getScreenWidth(), PSCDeviceUtil.getScreenHeight()))
                          : new Point(Math.max(PSCDeviceUtil.getScreenWidth(), PSCDeviceUtil.getScreenHeight()), Math.min(PSCDeviceUtil.getScreenWidth(), PSCDeviceUtil.getScreenHeight()));
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static void init() {
        // getMainActivity throws if the main activity has not been set, so init must come after
        // setMainActivity.
        Display display = PSCActivityUtil.getMainActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        screenDensity = displayMetrics.density;

        //noinspection SuspiciousNameCombination
        screenWidth = displayMetrics.widthPixels;
        //noinspection SuspiciousNameCombination
        screenHeight = displayMetrics.heightPixels;
        // getRealSize includes areas taken by system bars, which widthPixels and heightPixels may
        // leave out. If it fails, the metrics values are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Point realSize = new Point();
                display.getRealSize(realSize);
                //noinspection SuspiciousNameCombination
                screenWidth = realSize.x;
                //noinspection SuspiciousNameCombination
                screenHeight = realSize.y;
            } catch (Exception e) {
                //noinspection SuspiciousNameCombination
                screenWidth = displayMetrics.widthPixels;
                //noinspection SuspiciousNameCombination
                screenHeight = displayMetrics.heightPixels;
            }
        }

        PSCDeviceUtil.supportOpenGLES3();
        PSCDeviceUtil.getMaxTextureSize();
        PSCDeviceUtil.isArtInUse();
    }

    /**
     * A java.vm.version starting with "2" means ART, since Dalvik reports 1.x. A null property
     * counts as not ART.
     */
    public static Boolean isArtInUse() {
        if (artInUseState == -1) {
            String vmVersion = System.getProperty("java.vm.version");
            artInUseState = vmVersion != null && vmVersion.startsWith("2") ? 1 : 0;
        }
        return artInUseState == 1;
    }

    public static boolean isEnoughMemoryAvailable(long usedRequiredMemMB) {
        return PSCDeviceUtil.isEnoughMemoryAvailable(usedRequiredMemMB, PSCPriority.NORMAL);
    }

    /**
     * The required margin is twice the system's low-memory threshold in MB, or once for IMMEDIATE
     * priority. For example, with a threshold of 128 MB the margin is 256 MB, so 1024 MB available
     * minus 700 MB requested leaves 324 MB and passes. On non-ART runtimes every priority except
     * IMMEDIATE gets false.
     */
    public static boolean isEnoughMemoryAvailable(long usedMem, PSCPriority priority) {
        Context context = PSCActivityUtil.getGlobalContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // The threshold is divided down to whole MB before doubling.
        int memoryThresholdMB = (int) (mi.threshold / (1024 * 1024)) * 2;

        long availableMB = mi.availMem / 1048576L;
        long usedMemMB = (mi.totalMem - mi.availMem) / 1048576L;
        long remainingMB = availableMB - usedMem;

        // The log line comes before the priority check, so it is written even when the result is
        // false.
        PSCDebug.log().d("Memory checkpoint %s %d/%d %d (%d)", priority.toString(), usedMemMB, mi.totalMem, usedMem, remainingMB);

        if (priority == PSCPriority.IMMEDIATE) {
            memoryThresholdMB = (int) (mi.threshold / (1024 * 1024));
        } else if (!PSCDeviceUtil.isArtInUse()) {
            return false;
        }

        return remainingMB >= memoryThresholdMB;
    }

    public static boolean isMobile() {
        return !PSCDeviceUtil.isTablet();
    }

    /**
     * Counts a device as a tablet when the screen is LARGE or bigger and smallestScreenWidthDp is
     * at least 600. If reading the width throws, the device is treated as a tablet. The answer is
     * cached on the first call and not recomputed after configuration changes.
     */
    @SuppressWarnings("deprecation")
    public static boolean isTablet() {
        if (tabletState == -1) {
            AppCompatActivity activity = PSCActivityUtil.getMainActivity();
            tabletState = 0;
            if (activity != null && (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                try {
                    if (activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                        tabletState = 1;
                    }
                } catch (Exception e) {
                    tabletState = 1;
                }
            }
        }
        return tabletState == 1;
    }

    /**
     * reqGlEsVersion stores the major version in the upper 16 bits and the minor version in the
     * lower 16 bits, so 0x00030000 means 3.0. For example, 0x00030001 (3.1) passes and 0x00020000
     * fails. An unknown version, an API level before JELLY_BEAN_MR2 or any exception caches 1,
     * which always fails.
     */
    public static boolean supportOpenGLES3() {
        if (glEsVersion == -1) {
            try {
                ActivityManager activityManager = (ActivityManager) PSCActivityUtil.getGlobalContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
                    if (configurationInfo.reqGlEsVersion == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        glEsVersion = 1;
                    } else {
                        glEsVersion = configurationInfo.reqGlEsVersion;
                    }
                } else {
                    glEsVersion = 1;
                }
            } catch (Exception e) {
                glEsVersion = 1;
            }
        }
        return (glEsVersion >= 0x00030000);
    }

}
