/*
 * Checks two helpers. The thread helper runs work on a background thread, on the UI thread, and in
 * order on a serial background queue. The SDK logger writes under the tag "PandaSuiteSDK" only
 * when the app is debuggable, and only at or above its level. Because the logger and the
 * debuggable answer are cached, forgetLogger clears both by reflection before each logging case.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.misc.debug.logger.PSCAndroidLogger;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCHelperTest {
    @Test
    public void threadHelperRunsOnTheUiThreadInTheBackgroundAndSerially() {
        // The list is synchronized because entries arrive from background and UI threads at once.
        final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
        PSCHelper.THREAD().runOnBackgroundThread(new Runnable() {
            public void run() {
                runs.add("background ui=" + PSCHelper.THREAD().isUiThread());
                PSCHelper.THREAD().runOnUiThread(new Runnable() {
                    public void run() {
                        runs.add("ui ui=" + PSCHelper.THREAD().isUiThread());
                    }
                });
            }
        });
        // Five serial tasks plus the two entries recorded by the nested background and UI runs
        // make the seven entries waited for below.
        for (int i = 0; i < 5; i++) {
            final int n = i;
            PSCHelper.THREAD().runSeriallyOnBackgroundThread(new Runnable() {
                public void run() {
                    runs.add("serial " + n);
                }
            });
        }
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return runs.size() == 7;
            }
        });
        assertTrue(runs.contains("background ui=false"));
        assertTrue(runs.contains("ui ui=true"));
        // Only the serial entries have a fixed order, so they are picked out and compared on their
        // own; the other two may fall anywhere among them.
        List<String> serial = new ArrayList<>();
        for (String run : runs) {
            if (run.startsWith("serial")) {
                serial.add(run);
            }
        }
        assertEquals(java.util.Arrays.asList("serial 0", "serial 1", "serial 2", "serial 3", "serial 4"), serial);
    }

    @Test
    public void loggerLogsInADebuggableAppAtAndAboveItsLevelOnly() throws Exception {
        PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        forgetLogger();
        // Even an error-level message is dropped when the app is not debuggable.
        PSCHelper.LOGGER().e("silent");
        assertTrue(ShadowLog.getLogsForTag("PandaSuiteSDK").isEmpty());

        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        forgetLogger();
        // Arguments are formatted into the message, so "hello %d" with 42 is logged as "hello 42".
        // It is the first entry under the tag because the earlier call logged nothing.
        PSCHelper.LOGGER().i("hello %d", 42);
        assertEquals("hello 42", ShadowLog.getLogsForTag("PandaSuiteSDK").get(0).msg);

        ShadowLog.clear();
        // A logger made at LEVEL_WARNING drops the info call and keeps the error, which is logged
        // with Log.ERROR priority.
        PSCAndroidLogger warnings = new PSCAndroidLogger(PSCDebug.LEVEL_WARNING);
        warnings.i("not shown");
        warnings.e("shown");
        assertEquals(1, ShadowLog.getLogsForTag("PandaSuiteSDK").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("PandaSuiteSDK").get(0).type);
        assertFalse(ShadowLog.getLogsForTag("PandaSuiteSDK").get(0).msg.contains("not shown"));
    }

    /** The logger and the debuggable answer are made once per process; a test of both cases forgets them. */
    private static void forgetLogger() throws Exception {
        java.lang.reflect.Field logger = PSCDebug.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
        java.lang.reflect.Field state = com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil.class.getDeclaredField("appDebugState");
        state.setAccessible(true);
        state.set(null, -1);
    }
}
