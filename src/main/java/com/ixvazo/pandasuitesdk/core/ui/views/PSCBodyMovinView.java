/*
 * Shows a Lottie animation inside a time-managed view and expresses the base class's time, markers
 * and synchronization in animation frames. Every frame change goes through postFrameUpdate, which
 * runs a FrameUpdateTask on the main thread. That task calls loadAnimation, which creates the
 * LottieAnimationView and parses the composition on first need, then runs a FrameApplyTask to set
 * progress, fire markers, store mCurrentFrame and send the sync status. Script commands arrive in
 * sendEvent and sync percentages in synchronize, and both end in setFrame or postFrameUpdate.
 * frameCount is 0 until a composition is parsed, and dealloc removes the Lottie view and resets
 * frame, frame count and speed.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.LottieListener;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCNumberUtil;
import com.github.underscore.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class PSCBodyMovinView extends PSCTimeManagmentView {
    /**
     * Created by loadAnimation and cleared by removeLottieView; it is package-private so
     * FrameApplyTask can drive its progress, and it is checked for null before use because loading
     * and removal happen at different times.
     */
    LottieAnimationView lottieView = null;

    public PSCBodyMovinView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Scans the resources list for the entry with id animationFolder whose path ends in -extract/,
     * turning a path ending intro-extract/ into one ending intro.zip, and returns the path of the
     * file PSCAssetsUtil gives for it. Returns null when no entry matches or the file is absent;
     * every entry must carry an id.
     */
    private String getAnimationFolderPath() { // return the anim folder
        final Object resources = data.get("resources");
        if (resources instanceof ArrayList && ((ArrayList) resources).size() > 0) {
            for (Object resource : (ArrayList) resources) {
                @SuppressWarnings("unchecked")
                final HashMap<String, Object> pandaResource = (HashMap<String, Object>) resource;
                if (pandaResource.get("id").equals("animationFolder")) {
                    final String path = (String) pandaResource.get("path");
                    // An animationFolder entry with another path is skipped, and the scan goes on
                    // to later entries.
                    if (!path.endsWith("-extract/")) {
                        continue;
                    }

                    // Get the Downloaded zip!
                    final File targetFile = PSCAssetsUtil.getFile(path.replace("-extract/", ".zip"));
                    // A matching entry whose file is missing also falls through to the next entry
                    // instead of ending the search.
                    if (targetFile != null && targetFile.exists()) {
                        return targetFile.getPath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Frame last applied by FrameApplyTask; while paused, setCurrentTime also writes it directly
     * before the update is posted.
     */
    protected int mCurrentFrame = 0;
    /**
     * Set when the composition is parsed and 0 before that; frame and time conversions use
     * frameCount - 1 as the last frame index.
     */
    int frameCount = 0;

    @Override
    public void alloc() {
        super.alloc();
        // Re-applies the stored frame when the view is already loaded, passing -1 as the previous
        // frame so the marker range starts before frame 0; load makes the matching isAllocated
        // check.
        if (isLoaded()) {
            postFrameUpdate(mCurrentFrame, -1, false);
        }
    }

    @Override
    public void dealloc() {
        super.dealloc();
        // The removal may be posted to the main thread, but the counters below reset at once.
        this.removeLottieView();
        mCurrentFrame = 0;
        frameCount = 0;
        speed = 1.f;
    }

    @Override
    protected void dispatchTimeMarkers(long previousMillisec, long currentMillisec, boolean snapped) {
        // markers are frames here, dispatched as each frame is applied (FrameApplyTask)
    }

    /**
     * Here both arguments are frame numbers, as FrameApplyTask passes them.
     */
    @Override
    protected void dispatchMarkers(long previousMillisec, long currentMillisec, boolean snapped){  //判断计时器下的 标签
        // On a rising frame the ascending list is reversed for the scan, so markers are visited
        // from the highest key down.
        boolean forward = (previousMillisec < currentMillisec);
        if(forward){
            Collections.reverse(mSortedMarkers);
        }

        // Keys may be numeric strings, parsed as doubles, or Numbers; keys of any other type are
        // skipped.
        for (Object key : mSortedMarkers) {
            Number markerTime = null;
            if (key instanceof String)
              markerTime =  Double.parseDouble((String) key);
            else if (key instanceof Number)
                markerTime = (Number) key;
            else
                continue;
            // A marker fires when its converted frame lies between the previous and current frame,
            // as PSCNumberUtil judges it with the frame bounds and repeat count.
            if (isValueInRange(convertMarkerTime(markerTime), previousMillisec, currentMillisec)) {
                final String markerId = (String)mMarkers.get(key);
                // The script event carries the proxy id and the child key stored as the marker's
                // value.
                manager.callJavascript("window.core.triggerEvent('"+proxyId+"', 'MARKER', ['"+markerId+"'])");

                // Marker sync is sent only with two or more markers, since the percent divides by
                // size - 1.
                if (mSortedMarkers.size() > 1) {
                    // indexOf is looked up with the key as stored, a String or a Number.
                    int idx = mSortedMarkers.indexOf(key);
                    if(forward){
                      // A position in the reversed list is mirrored back to its ascending index;
                      // with 4 markers, reversed position 0 becomes 3.
                      idx = mSortedMarkers.size() -1 -idx;
                    }
                    // The percent is the ascending position over the last index, so the second of
                    // 3 markers gives 1 * 100 / 2 = 50.
                    getSyncable().dispatchSynchro("markers", (idx * 100.f) / (mSortedMarkers.size() - 1), snapped, false);
                }
            }
        }

        // Restores ascending order; without this the list would stay reversed for the next call.
        if(forward){
            Collections.reverse(mSortedMarkers);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With user interaction off the event is refused here, so neither this view nor the Lottie
        // child receives it.
        if (!getUserInteraction()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public long getCurrentTime() {
        final long currentTime = super.getCurrentTime();
        // A base time of 0 is replaced by the time derived from the frame: frame 30 of 61 frames
        // over 2000 ms gives 30 * 2000 / 60 = 1000.
        return (currentTime == 0) ? (mCurrentFrame * mDuration) / (frameCount - 1) : currentTime;
    }

    public int getFrame() {
        return mCurrentFrame;
    }

    @Override
    protected boolean isValueInRange(long value, long start, long end) {
        // Values here are frames, bounded by 0 and the last frame index, with the repeat count
        // passed along.
        return PSCNumberUtil.isValueInRange(value, start, end, 0, frameCount - 1, mRepeatCount);
    }

    @Override
    public void load() {
        // Posts the stored frame before the base load when the view is already allocated,
        // mirroring the isLoaded check in alloc.
        if (isAllocated()) {
            postFrameUpdate(mCurrentFrame, -1, false);
        }
        super.load();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Scales the animator's value by the last frame index and rounds it: 0.5 with 61 frames
        // gives frame 30. An update is posted only when the frame changes, with the old frame as
        // the start of the marker range.
        int newFrame = Math.round(((Number) animation.getAnimatedValue()).floatValue() * (frameCount - 1));
        if (newFrame != mCurrentFrame) {
            postFrameUpdate(newFrame, mCurrentFrame, false);
        }
        super.onAnimationUpdate(animation);
    }

    public void sendEvent(String id, ArrayList events) {
        // Dispatches a script command by id; unknown ids do nothing. Commands that carry a frame
        // or a speed read it from a map in the first event and do nothing when the list is empty.
        if (id.equals("play")) {
            this.play();
        }
        else if (id.equals("playPause")) {
            if (getIsPlaying()) {
                this.pause(true);
            }
            else {
                this.play();
            }
        }
        else if (id.equals("pause")) {
            this.pause(true);
        }
        else if (id.equals("stop")) {
            this.stop(true);
        }
        else if (id.equals("seek")) {
            // seek sets an absolute frame, and forward and rewind below move relative to the
            // current one; setFrame clamps, so rewinding past 0 lands on 0.
            if (events.size() > 0) {
                @SuppressWarnings("unchecked")
                final HashMap<String, Number> data = (HashMap<String, Number>) events.get(0);
                this.setFrame(data.get("frame").intValue());
            }
        }
        else if (id.equals("forward")) {
            if (events.size() > 0) {
                @SuppressWarnings("unchecked")
                final HashMap<String, Number> data = (HashMap<String, Number>) events.get(0);
                this.setFrame(this.getFrame() + data.get("frame").intValue());
            }
        }
        else if (id.equals("rewind")) {
            if (events.size() > 0) {
                @SuppressWarnings("unchecked")
                final HashMap<String, Number> data = (HashMap<String, Number>) events.get(0);
                this.setFrame(this.getFrame() - data.get("frame").intValue());
            }
        }
        else if (id.equals("restartFromBeginning")) {
            // Requires a non-empty event list, though its contents are not read.
            if (events.size() > 0) {
                this.stop();
                this.play();
            }
        }
        else if (id.equals("__ps_setSnapshotData")) {
            if (events.size() > 0) {
                Number markerId = null;
                @SuppressWarnings("unchecked")
                final HashMap<String, Object> data = (HashMap<String, Object>) events.get(0);
                // The snapshot id is used as a frame number, whether sent as a Number or as an
                // integer string; any other type leaves the frame unchanged.
                if (data.get("id") instanceof Number)
                    markerId = (Number) data.get("id");
                else if (data.get("id") instanceof String)
                    markerId = Integer.parseInt((String) data.get("id"));
                if (markerId != null) {
                    this.setFrame(markerId.intValue());
                }
            }
        }
        else if (id.equals("setSpeed")) {
            if (events.size() > 0) {
                @SuppressWarnings("unchecked")
                final HashMap<String, Number> data = (HashMap<String, Number>) events.get(0);
                // setSpeed clamps to the minSpeed and maxSpeed properties, so increaseSpeed and
                // decreaseSpeed cannot push the speed out of range either.
                setSpeed(data.get("speed").floatValue());
            }
        }
        else if (id.equals("increaseSpeed")) {
            if (events.size() > 0) {
                @SuppressWarnings("unchecked")
                final HashMap<String, Number> data = (HashMap<String, Number>) events.get(0);
                setSpeed(this.speed + data.get("speed").floatValue());
            }
        }
        else if (id.equals("decreaseSpeed")) {
            if (events.size() > 0) {
                @SuppressWarnings("unchecked")
                final HashMap<String, Number> data = (HashMap<String, Number>) events.get(0);
                setSpeed(this.speed - data.get("speed").floatValue());
            }
        }
        else if (id.equals("synchronize")) {
            if (events.size() > 0) {
                // events holds the percent first and the name of the synchronized property second.
                float percent = ((Number) events.get(0)).floatValue();
                if (events.get(1).equals("frame")) {
                    this.getSyncable().setFromSynchro(true);
                    int maxFrame = frameCount - 1;
                    // With repeats, the percent spans all passes and the modulo keeps the frame
                    // inside one pass. With 61 frames and mRepeatCount 1, maxFrame and offset are
                    // both 60, so 75% gives 75 * 120 / 100 = 90, and 90 % 61 = 29. Without
                    // repeats, 50% gives frame 30.
                    int offset = 0;
                    if (mRepeatCount != -1) {
                        // The repeat counter counts the passes done, as playback does, as percent
                        // rises across equal slices of 100. With mRepeatCount 1, each slice is 50%.
                        mCurrentRepeatCount = (long)Math.min(mRepeatCount, Math.floor(percent * (mRepeatCount + 1) / 100.f));
                        offset = mRepeatCount * (frameCount - 1);
                    }
                    // (offset + maxFrame) - percentage range total frame
                    this.setFrame(Math.min(Math.max(0, (int) (percent * (offset + maxFrame) / 100.f) % (maxFrame + 1)), maxFrame));
                } else if (events.get(1).equals("speed")) {
                    // A speed sync only sets the syncable flag; no speed changes in this branch.
                    this.getSyncable().setFromSynchro(true);
                }
            }
        }
    }

    @Override
    public boolean sendSynchronizationStatus(boolean snapped, boolean force) {
        // Reports the frame as a percent of the whole playback. Frame 30 of 61 with no repeat
        // gives 3000 / 60 = 50. With mRepeatCount 1 and frame 29 in the second pass, (29 + 61) *
        // 100 / (61 + 61 - 1) is about 74.4.
        float percentFrameValue =
                (mRepeatCount == -1)?(float)(mCurrentFrame * 100) / (frameCount - 1):
                ((float)((mCurrentFrame + (mCurrentRepeatCount * frameCount)) * 100) / (frameCount + (mRepeatCount * frameCount) - 1));
        return getSyncable().dispatchSynchro("frame", percentFrameValue, snapped, force);
    }

    @Override
    public void setCurrentTime(long currentTime) {
        super.setCurrentTime(currentTime);
        // During playback onAnimationUpdate drives the frame, so only a paused view turns the new
        // time into a frame here: 1000 ms of 2000 with 61 frames gives round(1000 * 60 / 2000) =
        // 30.
        if (!getIsPlaying()) {
            int oldCurrentFrame = mCurrentFrame;
            mCurrentFrame = (int)Math.round(((double) (super.getCurrentTime() * (frameCount - 1)) / mDuration));
            // The old frame bounds the marker range, and true is passed through as the snapped
            // flag of the markers and the sync status; nothing is posted before the content is
            // loaded.
            if (isLoaded()) postFrameUpdate(mCurrentFrame, oldCurrentFrame, true);
        }
    }

    public void setFrame(Number frame) {
        // Clamps to 0..frameCount - 1 and converts to milliseconds so the change goes through the
        // time path; frame 90 with 61 frames becomes 60, which is mDuration.
        final int newFrame = Math.min(Math.max(0, frame.intValue()), frameCount - 1);
        long milliSeconds = (newFrame * mDuration) / (frameCount-1);
        setCurrentTime(milliSeconds);
    }

    @Override
    public void setMarkers(LinkedHashMap<String, Object> children) {
        // Maps each marker child's data id to its child key. A non-empty input adds to the
        // existing map, and only a null or empty input replaces it with an empty one.
        if (children != null && children.size() > 0) {
            for (String key : children.keySet()) {
                if (((HashMap)children.get(key)).get("ps_type").equals("marker")) {
                    // Each child must be a map with ps_type, and a marker child's data map
                    // supplies the id that dispatchMarkers reads as a number.
                    mMarkers.put(((HashMap<String, Object>) ((HashMap)(children.get(key))).get("data")).get("id"), key);
                }
            }
        } else {
            mMarkers = new HashMap<Object, String>(); //marker list
        }

        // The sorted key list is rebuilt on each call, so it matches mMarkers as it stands after
        // this call.
        mSortedMarkers = new ArrayList<Object>(U.keys(mMarkers)); //marker编号数组
        // Sorts keys in ascending numeric order, comparing numeric strings by their parsed value;
        // the index maths in dispatchMarkers depends on this order.
        Collections.sort(mSortedMarkers, new Comparator() {  //按顺序记录
                public int compare(Object p1, Object p2) {
                    Number first = null;
                    if (p1 instanceof String)
                            first = Double.parseDouble((String) p1);
                    else if (p1 instanceof Number)
                            first = (Number) p1;
                    else
                        return -1;

                    if (p2 instanceof String)
                        return Double.compare(first.doubleValue(), Double.parseDouble((String)p2));
                    else if (p2 instanceof Number)
                        return Double.compare(first.doubleValue(), ((Number) p2).doubleValue());
                    else
                        return 1;
                }
        });
    }

    /**
     * Last applied speed after clamping; increaseSpeed and decreaseSpeed add to it.
     */
    private float speed = 1.f;

    public void setSpeed(float newSpeed) {
        // Does nothing before the Lottie view exists, because its duration is the base of the
        // scaled duration.
        if (lottieView == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        final HashMap<String, Number> properties = (HashMap<String, Number>) this.data.get("properties");
        final int currentFrame = this.mCurrentFrame;
        // Clamps to the minSpeed and maxSpeed properties, which must both be present.
        newSpeed = Math.min(Math.max(newSpeed, properties.get("minSpeed").floatValue()), properties.get("maxSpeed").floatValue());
        // Lottie gives its duration in milliseconds, so this is seconds at the new speed: 2000 ms
        // at speed 2 gives 1.0.
        final float animDuration = ((float) lottieView.getDuration()) / newSpeed / 1000.f;
        this.setDuration(animDuration);
        // The frame was read before the duration changed, so setting it again keeps the view on
        // the same frame under the new time scale.
        this.setFrame(currentFrame);
        speed = newSpeed;
    }

    /**
     * For a frame sync the clamped percent spans mRepeatCount * frameCount + frameCount - 1 frames
     * and is folded into one pass by % frameCount; 50% of 61 frames with no repeat gives frame 30.
     */
    @Override
    public void synchronize(String id, float percent, boolean force) {
        super.synchronize(id, percent, force);
        final float clampedPercent = Math.max(Math.min(percent, 100), 0);
        if (id.equals("frame")) {
            long offset = 0;
            if (mRepeatCount != -1) {
                offset = mRepeatCount * frameCount;
            }
            // (offset + maxFrame) - percentage range total frame
            this.postFrameUpdate(Math.min(Math.max(0, (int) (clampedPercent * (offset + frameCount - 1) / 100.f % frameCount)), frameCount - 1),
                    mCurrentFrame, true);
        } else if (id.equals("speed")) {

            @SuppressWarnings("unchecked")
            final HashMap<String, Number> properties = (HashMap<String, Number>) this.data.get("properties");
            final float minSpeed = properties.get("minSpeed").floatValue();
            final float maxSpeed = properties.get("maxSpeed").floatValue();
            // The speed is interpolated linearly: 50% between 0.5 and 2 gives 1.25. This percent
            // is not clamped, but setSpeed clamps the result.
            float rangePercent = percent / 100.f;

            final float newSpeed = minSpeed + ((maxSpeed - minSpeed) * rangePercent);
            setSpeed(newSpeed);
        }
    }

    /**
     * Builds the Lottie view and starts parsing only when no view exists, a transform is set and
     * properties is a map, and returns true in that case. The callback runs on every path: after a
     * parse result, after a parse failure, when the file cannot be opened, or at once when nothing
     * needs loading.
     */
    final boolean loadAnimation(final Runnable callback) {
        final Object properties = this.data.get("properties");
        if (this.lottieView == null && mTransform != null && properties instanceof HashMap) {
            this.lottieView = new LottieAnimationView(this.getContext());

            // Set the root path to respect the json
            final String folderPath = getAnimationFolderPath();

            this.lottieView.setImageAssetDelegate(new ImageAssetDelegate() {
            @Override
                          public Bitmap fetchBitmap(LottieImageAsset asset) {
                              // Image assets are read from the folder path joined with the asset's
                              // dir and file names; a missing file gives a null bitmap.
                              String imagePath = folderPath + File.separator + asset.getDirName() + asset.getFileName();
                              try {
                                  FileInputStream inputStream = new FileInputStream(imagePath);
                                  BitmapFactory.Options opts = new BitmapFactory.Options();
                                  opts.inScaled = true;
                                  opts.inDensity = 160;
                                  return BitmapFactory.decodeStream(inputStream, null, opts);
                              } catch (FileNotFoundException e) {
                                  e.printStackTrace();
                                  return null;
                              }
                          }
            });

            try {
                // The JSON path is the resolved path, a slash and the animationPath property.
                final String animPath = folderPath + "/" + ((HashMap<String, Object>) properties).get("animationPath");

                FileInputStream animationStream = new FileInputStream(animPath);
                // The proxy id is Lottie's cache key, so a repeated load for this proxy id can
                // reuse the parsed composition.
                LottieCompositionFactory.fromJsonInputStream(animationStream, getProxyId()).addListener(new LottieListener<LottieComposition>() {

                    /** Callback when the composition has been parsed; dropped if the view was released meanwhile. */
                    @Override
                    public void onResult(LottieComposition result) {
                        // A null result, or a view released while parsing, skips setup, but the
                        // callback still runs.
                        if (result != null && PSCBodyMovinView.this.lottieView != null) {
                            PSCBodyMovinView.this.lottieView.setComposition(result);

                            // frameCount must be set before setSpeed, whose setFrame divides by
                            // frameCount - 1, and the composition must come first because setSpeed
                            // scales lottieView's duration.
                            PSCBodyMovinView.this.frameCount = (int) result.getDurationFrames();
                            PSCBodyMovinView.this.setSpeed(((Number) ((HashMap<String, Object>) properties).get("speed")).floatValue());
                            // loop becomes the repeat count, and autoPlay starts playback only
                            // after speed and repeat are set.
                            PSCBodyMovinView.this.setRepeatCount(((Number) ((HashMap<String, Object>) properties).get("loop")).intValue());
                            boolean autoPlay = (boolean) ((HashMap<String, Object>) properties).get("autoPlay");
                            if (autoPlay) {
                                PSCBodyMovinView.this.play();
                            }
                        }
                        // Runs the pending FrameApplyTask, with frameCount already set when
                        // parsing succeeded.
                        callback.run();
                    }
                }).addFailureListener(new LottieListener<Throwable>() {
                    @Override
                    public void onResult(Throwable error) {
                        callback.run();
                    }
                });
            } catch (IOException e) {
                // A file that cannot be opened still completes the frame update.
                callback.run();
            }
            // The view is attached right away, before any composition arrives, and it stays
            // attached even if loading fails.
            this.addView(lottieView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return true;
        } else {
            // Nothing to load, so the frame update goes on at once.
            callback.run();
        }
        return false;
    }

    private void removeLottieView() { // Always run on the main thread
        // Clearing lottieView makes a parse still in progress drop its result and lets the next
        // loadAnimation build a new view.
        Runnable removeAction = new Runnable() {
            public void run() {
                if (PSCBodyMovinView.this.lottieView != null) {
                    PSCBodyMovinView.this.removeView(PSCBodyMovinView.this.lottieView);
                    PSCBodyMovinView.this.lottieView = null;
                }
            }
        };

        // Off the main thread the removal is posted, so lottieView stays set until that post runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            removeAction.run();
        } else {
            this.post(removeAction);
        }
    }

    /**
     * Runs the update at once on the main thread and posts it from any other thread, so the Lottie
     * and view changes happen on the main thread.
     */
    private void postFrameUpdate(int frame, int previousFrame, boolean withSynchronize) {
        Runnable frameUpdater = new FrameUpdateTask(this, frame, previousFrame, withSynchronize);
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            frameUpdater.run();
        } else {
            this.post(frameUpdater);
        }
    }
}
