/*
 * Plays an audio asset through Android's MediaPlayer as a pooled scene object, reports playback
 * events to a JavaScript core and exchanges time, marker, volume and rate percentages with linked
 * objects. initializePoolObject reads the source and the start and end times, and alloc builds the
 * player and prepares it asynchronously. onPrepared then seeks to the stored position or the
 * start, applies volume and looping, and starts playback if play was requested early. While
 * playing, a Timer passes the current position to onTimeUpdate every 100 ms; it fires crossed
 * markers and time sync from the timer thread and stops at the end time unless looping.
 * playbackState, positionMs and playWhenPrepared are shared by all these paths, and isPlayerReady
 * gates every call on the player until preparation finishes.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCNumberUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.github.underscore.U;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.Promise;

@SuppressWarnings("unchecked")
public class PSCAudioView extends PSCPObjectView implements IPSCSyncableView, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Playback states kept by hand; isPlayerReady treats IDLE and PREPARING as not ready, and
     * every other state as ready.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Both the initial delay and the period, in milliseconds, of the time update timer.
     */
    public static final int TIMER_TIME_UPDATE = 100;

    private int playbackState = STATE_IDLE;
    private PSCSyncable syncable = null;
    private MediaPlayer mediaPlayer = null;
    private boolean playWhenPrepared = false;
    /**
     * Last known position in milliseconds; -1 means none was set, so onPrepared seeks to startTime
     * instead.
     */
    private int positionMs = -1;
    private Timer timeUpdateTimer = null;

    /**
     * Start time in seconds; stop and relaunch rewind here.
     */
    private float startTime = 0;

    /**
     * End time in seconds; -1 until read from the data or filled in from the media duration in
     * onPrepared.
     */
    private float endTime = -1;

    protected boolean mIsLoop;
    /**
     * Marker times in ascending order, rebuilt by setMarkers; dispatchMarkers reverses it only for
     * the length of one call.
     */
    protected List mSortedMarkers = new ArrayList();
    protected String mSource = null;
    protected float mVolume = 1;
    protected float mMaxVolume = 1;
    protected float mMinVolume = 0;
    /**
     * synchronize maps 0 to 100 percent linearly onto the min and max limits of rate and volume.
     */
    protected float mRate = 1;
    protected float mMaxRate = 2;
    protected float mMinRate = 0;

    public PSCAudioView(Context context) {
        super(context);
    }

    @Override
    public void alloc() {
        // The player is built only once a source is known, and an existing player is kept and
        // prepared again.
        super.alloc();

        if (mSource!=null) {
            if (mediaPlayer==null) {
                createPlayer();
            }

            prepare();
        }
    }

    /**
     * The update callback interpolates linearly from the rate held when the entry is created; from
     * 1 to 2 at fraction 0.25 it sets 1.25.
     */
    public PSCAnimatorEntry animateRate(final Number rate) {
        final float startRate = mRate;
        final float targetRate = rate.floatValue();
        PSCAnimatorEntry entry = new PSCAnimatorEntry(this, "animateRate");

        entry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                float targetRateAdjusted = startRate + fraction * (targetRate - startRate);
                setRate(targetRateAdjusted);
                return false;
            }
        });

        return entry;
    }

    /**
     * Same linear interpolation as animateRate, starting from the volume held when the entry is
     * created.
     */
    public PSCAnimatorEntry animateVolume(final Number volume) {
        final float startVolume = mVolume;
		final float targetVolume = volume.floatValue();
        PSCAnimatorEntry entry = new PSCAnimatorEntry(this, "animateVolume");

        entry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                float targetVolumeAdjusted = startVolume + fraction * (targetVolume - startVolume);
                setVolume(targetVolumeAdjusted);
                return false;
            }
        });

        return entry;
    }

    protected long convertMarkerTime(Number markerTime) {
        // Marker times are in seconds; 2.5 becomes 2500 ms, with any fraction of a millisecond
        // truncated.
        return (long) (1000.0 * markerTime.doubleValue());
    }

    @Override
    public void dealloc() {
        // The player is stopped and released only when a source was set; mSource and the markers
        // are kept so a later alloc can rebuild it.
        super.dealloc();

        if (mSource!=null) {
            stop();

            if (mediaPlayer != null) {
                releasePlayer();
            }
        }

        positionMs = -1;

        startTime = 0;
        endTime = -1;

        mVolume = 1;
        mRate = 1;

        mMaxVolume = 1;
        mMinVolume = 0;
        mMaxRate = 2;
        mMinRate = 0;
    }

    protected void dispatchMarkers(int newPos, int oldPos, boolean useSync) {
        // Moving backward visits markers in descending order, so they fire in the order they are
        // crossed.
        boolean reverse = newPos < oldPos;

        if (reverse) {
            Collections.reverse(mSortedMarkers);
        }

        for (Object markerValueObj : mSortedMarkers) {
            Number markerValue = null;

            if (markerValueObj instanceof String) {
                // A string marker is parsed, and that parsed value is the key used to look up its
                // name.
                markerValue = Float.parseFloat((String) markerValueObj);
            } else if (markerValueObj instanceof Number) {
                markerValue = (Number) markerValueObj;
            }

            if (markerValue == null) continue;

            // Checks the marker's millisecond time against the old and new positions, with the
            // media duration as bounds and the loop flag passed on.
            if (isValueInRange(convertMarkerTime(markerValue), newPos, oldPos)) {
                String markerName = (String)mMarkers.get(markerValue);

                // The marker name is JSON-encoded so it can be placed in the script as a
                // JavaScript string argument.
                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'MARKER', [" + PSCObjectMapperUtil.writeValueAsString(markerName) + "])");

                // With one marker the percentage would divide by zero, so it is skipped; with 5
                // markers, index 2 gives 2*100/4 = 50.
                if (mSortedMarkers.size() > 1) {
                    int markerIndex = mSortedMarkers.indexOf(markerValue);

                    if (reverse) {
                        // While the list is reversed, indexOf gives the reversed position, so it
                        // is mapped back; with 5 markers, reversed index 0 becomes 4.
                        markerIndex = mSortedMarkers.size() - 1 - markerIndex;
                    }

                    float value = ((float) markerIndex * 100) / ((float) mSortedMarkers.size() - 1);

                    getSyncable().dispatchSynchro("markers", value, useSync, false);
                }
            }
        }

        // Restores ascending order for later calls and for synchronize.
        if (reverse) {
            Collections.reverse(mSortedMarkers);
        }
    }

    public float getPosition() {
        // In seconds
        return ((isPlayerReady()) ? mediaPlayer.getCurrentPosition() : positionMs) / 1000.0f;
    }

    @Override
    public PSCSyncable getSyncable() {
        // Created once, on first use.
        if (syncable==null) {
            syncable = new PSCSyncable(this);
        }

        return syncable;
    }

    @Override
    public Promise initializePoolObject(IPSCManager aManager, String aProxyId, HashMap data) {
        // Start and end are read after retrieveSource, so the reset done by a source reload cannot
        // wipe them; non-numeric values leave the defaults.
        super.initializePoolObject(aManager, aProxyId, data);

        LinkedHashMap audioUrlOption = (LinkedHashMap)data.get("audioUrl");
        retrieveSource(audioUrlOption);

        Object startTimeObj = data.get("start");
        if (startTimeObj instanceof Number) startTime = ((Number) startTimeObj).floatValue();

        Object endTimeObj = data.get("end");
        if (endTimeObj instanceof Number) endTime = ((Number) endTimeObj).floatValue();

        return null;
    }

    protected boolean isValueInRange(long value, long border1, long border2) {
        return PSCNumberUtil.isValueInRange(value, border1, border2, 0, mediaPlayer.getDuration(), ((mIsLoop) ? -1 : 0));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only a completion during playback is reported; stop(true) rewinds and fires OBJECT_END.
        if (playbackState == STATE_PLAYING) {
            // Playback has completed.
            stop(true);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        playbackState = STATE_PREPARED;

        // Default end time is the media duration, in seconds.
        if ( endTime == -1 ) {
            // For example, a duration of 83500 ms gives an end time of 83.5 seconds.
            endTime = ((float) mediaPlayer.getDuration())/1000.0f;
        }

        // A position stored before preparation, for example by setPosition or relaunch, wins over
        // startTime.
        setPosition((positionMs == -1) ? startTime : positionMs / 1000.0f);
        // A volume set before preparation was only stored, so it is applied here.
        setVolume(mVolume);

        if ( mIsLoop ) {
            mediaPlayer.setLooping(true);
        }

        // Honours a play call made while the player was not ready.
        if (playWhenPrepared) {
            play();
        }
    }

    public void onTimeUpdate(int newPos) {
        boolean end = false;
        // With endTime 12.5 the limit is 12500 ms; a position of 12600 is clamped to 12500 and
        // ends playback.
        int endTimeMs = (int)(endTime*1000);

        if (newPos > endTimeMs) {
            end = true;
            newPos = endTimeMs;
        }

        // Markers and time sync fire only when the position changed and the player is actually
        // playing.
        if (newPos != positionMs && (mediaPlayer != null && mediaPlayer.isPlaying())) {
            updatePosition(newPos, positionMs, false);
        }

        if (end && !mIsLoop) {
            stop(true);
        }
    }

    public void pause() {
        // A play request still waiting for preparation is dropped.
        playWhenPrepared = false;
        // Manually update the playbackState so callbacks can determine the most recent state.
        if (isPlayerReady() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PAUSED')");
            playbackState = STATE_PAUSED;
        }

        if (timeUpdateTimer != null) {
            timeUpdateTimer.cancel();
            timeUpdateTimer = null;
        }

        // The sync flag set by synchronize is cleared here and in stop.
        getSyncable().setFromSynchro(false);
    }

    public void play() {
        // Not ready yet: the request is deferred until onPrepared.
        if (!isPlayerReady()) {
            playWhenPrepared = true;
            return;
        }

        // Manually update the playbackState so callbacks can determine the most recent state.
        if (playbackState == STATE_PLAYING) return;

        playbackState = STATE_PLAYING;
        playWhenPrepared = false;
        mediaPlayer.start();

        // setRate pushes a speed only in the PLAYING state, so it is reapplied once playback has
        // started.
        setRate(mRate);

        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PLAYED')");

        // SCHEDULE TIME UPDATE FOR ANIMATION AND SYNC
        if (timeUpdateTimer != null) {
            // Any earlier timer is cancelled so only one timer ticks at a time.
            timeUpdateTimer.cancel();
            timeUpdateTimer = null;
        }

        timeUpdateTimer = new Timer();
        timeUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The field is read once so the null check and the call use the same reference.
                final MediaPlayer mediaPlayer = PSCAudioView.this.mediaPlayer;
                if (mediaPlayer != null) {
                    onTimeUpdate(mediaPlayer.getCurrentPosition());
                } else {
                    Log.w("PSCAudioView", "mediaPlayer is null on time update schedule");
                }
            }
        }, TIMER_TIME_UPDATE, TIMER_TIME_UPDATE);

    }

    public void relaunch() {
        // The start time is stored even when the player is not ready, and onPrepared seeks there
        // later.
        positionMs = (int) (startTime * 1000.0f);

        if (isPlayerReady()) {
            mediaPlayer.seekTo(positionMs);

            if (!mediaPlayer.isPlaying()) play();
        }

    }

    private void releasePlayer() {
        // After release the object cannot be used again, so the field is cleared and the state
        // returns to idle.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;

        playbackState = STATE_IDLE;
    }

    public void retrieveSource(HashMap aSource) {
        // A path that differs from the current source triggers a full dealloc and alloc to rebuild
        // the player; a first source or the same path is only stored.
        if (aSource==null) return;

        String path = PSCAssetsUtil.getFilePath((String) aSource.get("data"));
        if (path != null) {
            if (mSource!=null && !mSource.equals(path)) {
                mSource = path;
                dealloc();
                alloc();
            } else {
                mSource = path;
            }
        }
    }

    private void createPlayer() {
        // The source string is parsed as a URI and played on the music stream.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(mSource));
        } catch (IOException e) {
            // A source that cannot be opened leaves no player, so prepare does nothing.
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void prepare() {
        if (mediaPlayer != null) {
            // Listeners are set before prepareAsync; onPrepared arrives later and sets the
            // PREPARED state.
            playbackState = STATE_PREPARING;
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public boolean sendSynchronizationStatus(boolean isInstantUpdate, boolean isImmediate) {
        // Position as a percentage of the duration: 30000 ms of 120000 gives 25. Returns false
        // without a player.
        return (mediaPlayer!=null)
                ? getSyncable().dispatchSynchro("time",((float)(100*positionMs))/mediaPlayer.getDuration(),isInstantUpdate,isImmediate)
                : false;
    }

    public void setIsLoop(Boolean isLoop) {
        // Null is treated as no looping.
        mIsLoop = (isLoop == null) ? false : isLoop;
    }

    @Override
    public void setMarkers(LinkedHashMap<String, Object> aValue) {
        // Each entry's "data" value becomes a key mapped to its marker id; a non-empty map adds to
        // the existing entries, and a null or empty one clears them.
        if (aValue!=null && aValue.size() > 0) {
            for (String markerId : aValue.keySet()) {
                mMarkers.put(((HashMap)aValue.get(markerId)).get("data"), markerId);
            }
        } else {
            mMarkers = new HashMap<>();
        }


        // The keys are sorted numerically by their double values.
        mSortedMarkers = new ArrayList<Number>(U.keys(mMarkers));

        Collections.sort(mSortedMarkers, new Comparator<Number>() {
            @Override
            public int compare(Number n1, Number n2) {
                return Double.compare(n1.doubleValue(), n2.doubleValue());
            }
        });
    }

    public void setMaxRate(Number value) {
        mMaxRate = value.floatValue();
    }

    public void setMaxVolume(Number value) {
        mMaxVolume = value.floatValue();
    }

    public void setMinRate(Number value) {
        mMinRate = value.floatValue();
    }

    public void setMinVolume(Number value) {
        mMinVolume = value.floatValue();
    }

    public void setPosition(Number value) {
        // in seconds
        int oldPos = positionMs;
        // Seconds to milliseconds, truncated: 1.2345 s becomes 1234.
        positionMs = (int) (value.floatValue() * 1000.0f);

        if (isPlayerReady()) {
            // Seeking and marker dispatch happen only when ready; otherwise onPrepared applies the
            // stored position.
            mediaPlayer.seekTo(positionMs);
            dispatchMarkers(positionMs, oldPos, true);
        }
    }

    private boolean isPlayerReady() {
        return mediaPlayer!=null && playbackState!=STATE_IDLE && playbackState !=STATE_PREPARING;
    }

    public void setRate(Number value) {
        // The rate is stored first, so play and the animations can reapply it later.
        mRate = value.floatValue();

        // Rates at or below 0.01 are stored but not pushed to the player, nor is any rate while it
        // is not playing, since a speed starts the player; play pushes it. PlaybackParams needs
        // API 23 (M), so older devices keep the normal speed.
        if (isPlayerReady() && playbackState == STATE_PLAYING && mRate > 0.01) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    PlaybackParams params = mediaPlayer.getPlaybackParams();
                    params.setSpeed(mRate);
                    mediaPlayer.setPlaybackParams(params);
                } catch (Exception e) {
                    // Playback speed change is ignored when unsupported
                }
            }
        }
    }

    public void setVolume(Number aVolume) {
        // The volume is stored even when the player cannot take it yet.
        mVolume = aVolume.floatValue();

        // Make sure mediaPlayer is available and in a state where we can set the volume.
        if (isPlayerReady()) {
            mediaPlayer.setVolume(mVolume, mVolume);
        }
    }

    public void stop() {
        stop(false);
    }

    public void stop(Boolean pReachEnd) {
        playWhenPrepared = false;
        // Only a playing or paused player is rewound to startTime.
        if (isPlayerReady() && (playbackState==STATE_PLAYING || playbackState==STATE_PAUSED)) {
            if (playbackState==STATE_PLAYING) mediaPlayer.pause();

            positionMs = (int) (startTime*1000.0f);
            mediaPlayer.seekTo(positionMs);

            manager.callJavascript("window.core.triggerEvent('"+proxyId+"', 'OBJECT_STOPED')");

            // A natural end moves to COMPLETED; a manual stop moves to PAUSED, so play resumes
            // from startTime.
            if (pReachEnd) {
                playbackState = STATE_PLAYBACK_COMPLETED;
                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_END')");
            } else {
                playbackState = STATE_PAUSED;
            }

            // Linked objects are reset to zero percent for both time and markers.
            getSyncable().dispatchSynchro("time", 0, true, false);
            getSyncable().dispatchSynchro("markers", 0, true, false);
        }

        if (timeUpdateTimer != null) {
            timeUpdateTimer.cancel();
            timeUpdateTimer = null;
        }

        getSyncable().setFromSynchro(false);
    }

    @Override
    public void synchronize(String aSynchroName, float aNewValue, boolean isInstantUpdate) {
        // Marks the update as coming from a synchro; pause and stop clear this flag.
        getSyncable().setFromSynchro(true);
        // position between 0 and 100%, so clamp
        float realValue = Math.max(Math.min(aNewValue, 100.0f), 0.0f);

        if (aSynchroName.equals("time")) {
            // For example, 25 percent of 120000 ms seeks to 30000.
            if (isPlayerReady()) mediaPlayer.seekTo(Math.round(realValue * mediaPlayer.getDuration() / 100.0f));
        } else if (aSynchroName.equals("markers")) {
            // Maps a percentage onto a marker index. With 4 markers, 50 gives round(1.5) = 2, then
            // the index is kept within the list. With no markers there is nothing to read.
            int value = Math.round(aNewValue * (mSortedMarkers.size() - 1) / 100.0f);
            // Uses the raw value, so out-of-range input is handled by this clamp to the list
            // bounds.
            int range = Math.max(0, value);
            range = Math.min(range, mSortedMarkers.size() - 1);
            if (range >= 0) {
                Number markerValue = (Number)mSortedMarkers.get(range);
            }

        } else if (aSynchroName.equals("volume")) {
            // With min 0 and max 1, 40 percent gives 0.4; rate works the same way, so min 0, max 2
            // at 75 percent gives 1.5.
            float volume = (this.mMaxVolume - this.mMinVolume) * realValue / 100.0f + this.mMinVolume;
            setVolume(volume);
        } else if (aSynchroName.equals("rate")) {
            float rate = (this.mMaxRate - this.mMinRate) * realValue / 100.0f + this.mMinRate;
            setRate(rate);
        }
    }

    private void updatePosition(int newPos, int oldPos, boolean useSync) {
        // Markers are compared with the old position before it is overwritten, and the time sync
        // then reports the new position.
        dispatchMarkers(newPos, oldPos, useSync);

        positionMs = newPos;

        sendSynchronizationStatus(useSync, false);
    }
}
