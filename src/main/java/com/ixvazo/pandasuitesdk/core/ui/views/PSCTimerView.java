package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

/**
 * Timer component: a clock whose time the core sets and reads, in seconds.
 */
public class PSCTimerView extends PSCTimeManagmentView {
    public PSCTimerView(Context context) {
        super(context);
    }

    public Number getTime() {
        return getCurrentTime() / 1000.0;
    }

    public void setTime(Number seconds) {
        setCurrentTime(Math.round(seconds.doubleValue() * 1000));
    }
}
