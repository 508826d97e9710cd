package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.os.Vibrator;

import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;

/**
 * Listener view exposing device actions such as vibration.
 */
public class PSCProjectListenerView extends PSCPObjectView
{

    /**
     * Default constructor.
     *
     * @param context
     */
    public PSCProjectListenerView(Context context)
    {
        super(context);
    }

    /**
     * Vibrates respecting pattern.
     *
     * @param pattern in which the vibration will respect.
     */
    public void vibrate(String pattern)
    {
        // Uses the global context, not this view's weak context.
        Vibrator vibrator = (Vibrator) PSCActivityUtil.getGlobalContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Checks if vibrator is available or not.
        if (vibrator != null && vibrator.hasVibrator())
        {
            // Splits the comma separated string to make the long [].
            String[] durations = pattern.split(",");
            // Gives a long [] equivalent to durations, preceded by one extra entry.
            long[] timings = new long[durations.length + 1];
            // Initial delay of 0ms.
            timings[0] = 0;
            int index = 0;
            for (String duration : durations)
            {
                // Fills rest of the array by parsing string to long.
                timings[index + 1] = Long.parseLong(duration.trim());
                index++;
            }
            // Vibrates with respect to time pattern provided by the timings.
            vibrator.vibrate(timings, -1);
        }
    }
}
