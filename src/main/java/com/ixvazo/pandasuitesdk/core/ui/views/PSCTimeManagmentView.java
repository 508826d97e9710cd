package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;

import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Base of the timed components (sequence, bodymovin): a clock that runs a 0..1 animator over
 * mDuration milliseconds, mRepeatCount more times (-1 forever), and fires the markers its time
 * passes. Markers map a position (milliseconds) to their id.
 */
public class PSCTimeManagmentView extends PSCUnitView implements IPSCSyncableView, ValueAnimator.AnimatorUpdateListener {
    /**
     * In milliseconds; setDuration keeps it at 1 or more.
     */
    protected long mDuration = 1000;
    protected int mRepeatCount = 0;
    /**
     * Runs completed since play, reset by stop; used in the synchronisation percentage.
     */
    protected long mCurrentRepeatCount = 0;
    protected boolean mIsAutoPlay = false;
    protected ArrayList mSortedMarkers = new ArrayList();
    protected PSCSyncable internalSyncable = null;

    private ValueAnimator animator = null;
    private long currentTime = 0;
    /**
     * The time where the last marker sweep ended, so the next sweep starts there.
     */
    private long lastDispatchedTime = 0;

    public PSCTimeManagmentView(Context context) {
        super(context);
    }

    @Override
    public PSCSyncable getSyncable() {
        // Created on first use.
        if (internalSyncable == null) {
            internalSyncable = new PSCSyncable(this);
        }
        return internalSyncable;
    }

    @Override
    public void load() {
        super.load();
        // Autoplay only starts a clock that is not already running.
        if (mIsAutoPlay && !getIsPlaying()) {
            play();
        }
    }

    @Override
    public void dealloc() {
        stop(true);
        super.dealloc();
    }

    // -------------------------------------------------------------------------------------------
    // Clock
    // -------------------------------------------------------------------------------------------

    public boolean getIsPlaying() {
        // A paused animator still reports isRunning, hence the isPaused check.
        return animator != null && animator.isRunning() && !animator.isPaused();
    }

    /**
     * Starts, or resumes, from the current time.
     */
    public void play() {
        // A paused clock resumes with its position and repeat count intact.
        if (animator != null && animator.isPaused()) {
            animator.resume();
            return;
        }
        if (getIsPlaying()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        // Guards a duration set to 0 or less directly through the protected field.
        animator.setDuration(Math.max(1, mDuration));
        animator.setInterpolator(new LinearInterpolator());
        // Any negative count repeats forever; otherwise the clock runs mRepeatCount times after
        // the first run.
        animator.setRepeatCount(mRepeatCount < 0 ? ValueAnimator.INFINITE : mRepeatCount);
        animator.addUpdateListener(this);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                mCurrentRepeatCount++;
            }
        });
        // A new animator begins at 0, so a remembered time is restored after start.
        animator.start();
        if (currentTime > 0) {
            animator.setCurrentPlayTime(currentTime);
        }
    }

    public void pause() {
        pause(false);
    }

    /**
     * Holds the clock at its time; silent leaves out the synchronisation message.
     */
    public void pause(boolean silent) {
        if (animator != null) {
            // The animator is kept, so play() can resume it.
            animator.pause();
        }
        if (!silent) {
            sendSynchronizationStatus(false, false);
        }
    }

    public void stop() {
        stop(false);
    }

    /**
     * Stops the clock and goes back to time 0.
     */
    public void stop(boolean silent) {
        if (animator != null) {
            // Listeners are removed first, so no further update reaches this view.
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        mCurrentRepeatCount = 0;
        // Going back to 0 fires the markers between the old time and 0, like any jump.
        setCurrentTime(0);
    }

    public void relaunch() {
        stop(true);
        play();
    }

    /** Goes back by seconds. */
    public void rewind(Number seconds) {
        // Clamped at 0: going back 1.5 s from 1000 ms gives 0.
        setCurrentTime(Math.max(0, getCurrentTime() - Math.round(seconds.doubleValue() * 1000)));
    }

    /** Goes forward by seconds. */
    public void forward(Number seconds) {
        // Clamped at the duration: going forward 2 s from 500 ms with a 1000 ms duration gives
        // 1000.
        setCurrentTime(Math.min(mDuration, getCurrentTime() + Math.round(seconds.doubleValue() * 1000)));
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long time) {
        long previous = currentTime;
        currentTime = time;
        // isStarted is also true while paused, so a paused clock moves too.
        if (animator != null && animator.isStarted()) {
            animator.setCurrentPlayTime(time);
        }
        // snapped marks a jump, not playback.
        dispatchTimeMarkers(previous, time, true);
        // The next animation update then continues from the jump and does not sweep the jumped
        // range again.
        lastDispatchedTime = time;
        sendSynchronizationStatus(false, false);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The fraction is within the current run: 0.25 of 4000 ms gives 1000.
        currentTime = Math.round(animation.getAnimatedFraction() * mDuration);
        // Dispatch happens only when the time moved by at least 1 ms.
        if (currentTime != lastDispatchedTime) {
            dispatchTimeMarkers(lastDispatchedTime, currentTime, false);
            lastDispatchedTime = currentTime;
            sendSynchronizationStatus(false, false);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Settings
    // -------------------------------------------------------------------------------------------

    /** Duration in seconds. */
    public void setDuration(Number seconds) {
        // Seconds become rounded milliseconds, at least 1: 2.5 gives 2500, and 0 gives 1.
        mDuration = Math.max(1, Math.round(seconds.doubleValue() * 1000));
    }

    public void setDuration(float seconds) {
        // The cast selects the Number overload; without it, this method would call itself.
        setDuration((Number) seconds);
    }

    /** How many more times the clock runs after the first; -1 repeats forever. */
    public void setRepeatCount(Number repeatCount) {
        mRepeatCount = repeatCount.intValue();
    }

    public void setRepeatCount(int repeatCount) {
        // The cast selects the Number overload; without it, this method would call itself.
        setRepeatCount((Number) repeatCount);
    }

    public void setIsAutoPlay(Boolean autoPlay) {
        mIsAutoPlay = autoPlay;
    }

    /**
     * Keeps each marker's position ("data") with its id, and the positions in ascending order.
     */
    @Override
    public void setMarkers(LinkedHashMap<String, Object> markers) {
        // Keyed by position, so of two markers at the same position only the last one is kept.
        mMarkers = new HashMap();
        if (markers != null) {
            for (String markerId : markers.keySet()) {
                // Each marker is {"data": position}, and the position must be a Number.
                mMarkers.put(((HashMap) markers.get(markerId)).get("data"), markerId);
            }
        }
        mSortedMarkers = new ArrayList(mMarkers.keySet());
        Collections.sort(mSortedMarkers, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                // Sorted through convertMarkerTime, so positions in another unit still come out in
                // time order.
                return Long.compare(convertMarkerTime((Number) a), convertMarkerTime((Number) b));
            }
        });
    }

    // -------------------------------------------------------------------------------------------
    // Markers and synchronisation
    // -------------------------------------------------------------------------------------------

    /** A marker's position in the unit dispatchMarkers is given (milliseconds here). */
    protected long convertMarkerTime(Number markerTime) {
        // Subclasses whose markers use another unit convert it here.
        return markerTime.longValue();
    }

    /** True when value lies between the two times, whichever way the clock went. */
    protected boolean isValueInRange(long value, long start, long end) {
        // Both ends are inclusive: 100 to 200 matches 100 and 200. Equal ends match nothing.
        return value >= Math.min(start, end) && value <= Math.max(start, end) && start != end;
    }

    /**
     * The clock went from one time to another (milliseconds): markers placed in time fire.
     */
    protected void dispatchTimeMarkers(long previousMillisec, long currentMillisec, boolean snapped) {
        dispatchMarkers(previousMillisec, currentMillisec, snapped);
    }

    /**
     * Sends the core a MARKER event for each marker whose time lies between the two times.
     */
    protected void dispatchMarkers(long previousMillisec, long currentMillisec, boolean snapped) {
        // Without a manager, no marker fires.
        if (manager == null) {
            return;
        }
        // Markers fire in ascending position order, one call each.
        for (Object position : mSortedMarkers) {
            if (isValueInRange(convertMarkerTime((Number) position), previousMillisec, currentMillisec)) {
                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + mMarkers.get(position) + "'])");
            }
        }
    }

    /**
     * Reports the time as a percentage of the whole run to the synchro listener.
     */
    @Override
    public boolean sendSynchronizationStatus(boolean notify, boolean forceResync) {
        // With 1000 ms and 2 repeats the total is 3000, so 500 ms into the second run gives 50. An
        // endless clock counts one run as the total.
        float total = mDuration * (mRepeatCount < 0 ? 1 : mRepeatCount + 1);
        return getSyncable().dispatchSynchro("time", 100f * (getCurrentTime() + mCurrentRepeatCount * mDuration) / total, notify, forceResync);
    }

    /**
     * Takes the time a synchronised object gives, as a percentage of the duration.
     */
    @Override
    public void synchronize(String source, float percent, boolean animate) {
        // Set before setCurrentTime, which reports the time back through this same syncable.
        getSyncable().setFromSynchro(true);
        // The percentage is clamped to 0..100 of one run: 25% of 4000 ms gives 1000.
        setCurrentTime(Math.round(Math.max(0, Math.min(100, percent)) * mDuration / 100f));
    }
}
