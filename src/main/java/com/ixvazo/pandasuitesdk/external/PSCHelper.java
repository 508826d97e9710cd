/*
 * Static entry points for SDK utilities. LOGGER returns the debug logger, and THREAD returns one
 * shared thread helper whose methods forward to the internal thread utility.
 */
package com.ixvazo.pandasuitesdk.external;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.misc.debug.logger.PSCLogger;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;

public class PSCHelper {
    private static PSCThreadHelper threadHelper = new PSCThreadHelper();

    public static class PSCThreadHelper {

        /**
         * Private constructor, so only code inside PSCHelper can create an instance, and the
         * static field holds the one that callers get.
         */
        private PSCThreadHelper() {
        }

        public boolean isUiThread() {
            return PSCThreadUtil.isUiThread();
        }

        public void runOnUiThread(Runnable runnable) {
            // A null runnable is ignored here rather than passed on to the thread utility, and the
            // same check guards both background variants.
            if (runnable != null) {
                PSCThreadUtil.runOnUiThread(runnable);
            }
        }

        public void runOnBackgroundThread(Runnable runnable) {
            if (runnable != null) {
                PSCThreadUtil.runOnBackgroundThread(runnable);
            }
        }

        public void runSeriallyOnBackgroundThread(Runnable runnable) {
            if (runnable != null) {
                PSCThreadUtil.runSeriallyOnBackgroundThread(runnable);
            }
        }
    }

    public static PSCLogger LOGGER() {
        return PSCDebug.log();
    }
    public static PSCThreadHelper THREAD() {
        return threadHelper;
    }
}
