/*
 * Builds a scrolling container that nests its content in a vertical scroll view, a horizontal one,
 * both or neither, depending on construction flags. The scroll views report changes back to it,
 * and it uses them to track the scroll offset. From that offset it derives page-sized areas around
 * the viewport; children are allocated through a chain of promises, one page at a time, and
 * deallocated when they leave the area. The same offset drives marker events sent to JavaScript,
 * percentage synchronization with other objects, and snapping a fling onto snap markers. A static
 * map keyed by proxy id keeps the last offset, so a view that is cleared and initialized again
 * comes back at the same place. initializePoolObject must run before load, since load and the page
 * rectangles rely on the offsets and content size set there.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.pool.PSCPriority;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.vendor.observablescrollview.PSCObservableHorizontalScrollView;
import com.ixvazo.pandasuitesdk.core.ui.vendor.observablescrollview.PSCObservableScrollView;
import com.ixvazo.pandasuitesdk.core.ui.vendor.observablescrollview.PSCScrollViewListener;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

/**
 * Registers itself as the listener of its own scroll views, so every scroll change, start, end and
 * fling comes back through the callbacks below.
 */
public class PSCScrollableView extends PSCLayerStackView implements PSCScrollViewListener {

    /**
     * Bit flags read by the constructor (noScrollVFlag, noScrollHFlag) and setScrollFlags
     * (scrollHiddenFlag); they are combined with bitwise OR, so 3 disables both axes.
     */
    public static final int allScrollFlag = 0;
    public static final int noScrollHFlag = 2;
    public static final int noScrollVFlag = 1;
    public static final int scrollHiddenFlag = 4;
    public static final int noScrollBouncesFlag = 8;
    public static final int scrollFastDecelerationFlag = 16;
    /**
     * Shared by all instances: proxy id to a two-element [x, y] list, seeded with [0, 0] in
     * initializePoolObject and overwritten in clear.
     */
    public static HashMap<String, ArrayList> sOldScrollPosition = new HashMap<>();
    /**
     * Each entry is a two-element list [marker name, position list], where the position list holds
     * x at index 0 and y at index 1. The three lists hold the same entries, sorted by x, by y, and
     * by x then y (see setMarkers).
     */
    protected ArrayList mMarkersX = new ArrayList();
    protected ArrayList mMarkersY = new ArrayList();
    protected ArrayList mMarkersGlobal = new ArrayList();
    protected boolean mIsUserScroll = true;
    /**
     * Keyed by axis name "x" or "y"; each value is a list whose entries hold, at index 1, a map
     * with a "data" list of positions, as read by findSnapPosition.
     */
    protected LinkedHashMap mSnapMarkers = null;
    private PSCObservableScrollView verticalScrollView = null;
    private PSCObservableHorizontalScrollView horizontalScrollView = null;
    private PSCContentView contentView = null;
    private String currentMarker = null;
    /**
     * Only the first user drag clears the synchronization flag in onScrollStart.
     */
    private boolean isFirstScroll = true;
    /**
     * Two numbers, width then height, in the same units as the scroll offsets; getPageRect and
     * synchronize read it without a null check.
     */
    private ArrayList<Number> contentSize = null;
    /**
     * Last known scroll position, updated in onScrollChanged only after triggerMarkers has
     * compared the new position against it.
     */
    private int scrollOffsetY = 0;
    private int scrollOffsetX = 0;
    /**
     * Set by findSnapPosition on each snapped fling and read by the next one to pick a short fixed
     * duration.
     */
    private boolean isSnappedX = false;
    private boolean isSnappedY = false;
    /**
     * Number of viewport-sized pages kept allocated around the visible area; 2 when the ART
     * runtime is in use.
     */
    private int preloadDistance = 1;
    /**
     * Index of the last page whose allocation pipe ran; alloc's failure callback uses it to choose
     * a priority.
     */
    private int loadedPageIndex = 0;
    /**
     * Set only when the world view returned by getWorldView is a PSCRootWorldView; null otherwise,
     * which in onScrollChanged lets deallocation happen on every scroll.
     */
    private PSCRootWorldView rootWorldView = null;

    /**
     * The scroll views and content view exist only once createViews has run. On the main thread
     * that happens at once; on any other thread it is posted, and until it runs contentView is
     * null.
     */
    public PSCScrollableView(final Context context, final int flags) {
        super(context);

        if (PSCDeviceUtil.isArtInUse()) {
            this.preloadDistance = 2;
        }

        // Create the scroll view that have a content view that is centered (Fill viewport) and inside the scroll view
        Runnable createViews = new Runnable() {
            @Override
            public void run() {

                // When both axes are enabled the vertical view is the outer one and holds the
                // horizontal view, which holds the content; setFillViewport stretches the content
                // to at least the viewport size.
                if ((flags & PSCScrollableView.noScrollVFlag) == 0) {
                    PSCScrollableView.this.verticalScrollView = new PSCObservableScrollView(PSCScrollableView.this.getContext());
                    PSCScrollableView.this.verticalScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    PSCScrollableView.this.verticalScrollView.setScrollBarSize(3);
                    PSCScrollableView.this.verticalScrollView.setScrollViewListener(PSCScrollableView.this);
                    PSCScrollableView.this.verticalScrollView.setFillViewport(true);
                    PSCScrollableView.this.verticalScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                if ((flags & PSCScrollableView.noScrollHFlag) == 0) {
                    PSCScrollableView.this.horizontalScrollView = new PSCObservableHorizontalScrollView(PSCScrollableView.this.getContext());
                    PSCScrollableView.this.horizontalScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    PSCScrollableView.this.horizontalScrollView.setScrollBarSize(3);
                    PSCScrollableView.this.horizontalScrollView.setScrollViewListener(PSCScrollableView.this);
                    PSCScrollableView.this.horizontalScrollView.setFillViewport(true);
                    PSCScrollableView.this.horizontalScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

                PSCScrollableView.this.contentView = new PSCContentView(context);

                // PSCScrollableView.super.addView is used because this class's own addView
                // forwards to contentView, which would nest a scroll view inside its own content;
                // index -1 appends.
                if (PSCScrollableView.this.verticalScrollView != null) {
                    PSCScrollableView.super.addView(PSCScrollableView.this.verticalScrollView, -1);
                } else if (PSCScrollableView.this.horizontalScrollView != null) {
                    PSCScrollableView.super.addView(PSCScrollableView.this.horizontalScrollView, -1);
                }
                if (PSCScrollableView.this.horizontalScrollView != null) {
                    if (PSCScrollableView.this.verticalScrollView != null) {
                        PSCScrollableView.this.verticalScrollView.addView(PSCScrollableView.this.horizontalScrollView);
                    }
                    PSCScrollableView.this.horizontalScrollView.addView(PSCScrollableView.this.contentView);
                } else if (PSCScrollableView.this.verticalScrollView != null) {
                    PSCScrollableView.this.verticalScrollView.addView(PSCScrollableView.this.contentView);
                } else {
                    // With both axes disabled neither scroll view exists, so the content sits here.
                    PSCScrollableView.super.addView(PSCScrollableView.this.contentView, -1);
                }
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            createViews.run();
        } else {
            post(createViews);
        }
    }

    /**
     * Listeners go on the content view, which is the view the user actually touches; before the
     * content view exists the call is silently ignored.
     */
    @Override
    public void addEventListener(String name, Runnable runnable) {
        if (this.contentView != null) {
            this.contentView.addEventListener(name, runnable);
        }
    }

    /**
     * Every child added from outside goes into the scrolling content, so it moves with the scroll
     * offset; this needs contentView, so it must not be called before the constructor's
     * createViews has run.
     */
    @Override
    public void addView(View child, int index) {
        this.contentView.addView(child, index);
    }

    /**
     * Allocation is deferred until the view is loaded, by setting mNeedToBeAllocated. Page 1's
     * pipe is run directly, and pages 2, 3 and so on are chained with then, so each page starts
     * only after the previous one resolved. The chain ends when createPagePipe returns null, which
     * happens once the page area stops growing.
     */
    public void alloc() {
        if (this.data == null) {
            return;
        }

        if (!this.isLoaded) {
            this.mNeedToBeAllocated = true;
            return;
        }

        DonePipe pipe = createPagePipe(1);
        DefaultDeferredManager dm = new DefaultDeferredManager();
        int i = 1;
        // The argument passed to pipeDone is ignored by the pipe; calling it here starts page 1 at
        // once and gives when a promise to wrap.
        Promise promise = dm.when(pipe.pipeDone(this.mPriority));

        while (pipe != null) {
            pipe = createPagePipe(++i);
            if (pipe != null) {
                promise = promise.then(pipe);
            }
        }

        promise.done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                PSCDebug.log().d("DONE SCROLL IMAGE %s", PSCScrollableView.this.proxyId);
                PSCScrollableView.this.finishPromise(true, PSCScrollableView.this.mPriority);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object result) {
                PSCDebug.log().d("FAIL SCROLL IMAGE %s", PSCScrollableView.this.proxyId);
                if (PSCScrollableView.this.rootWorldView != null) {
                    PSCScrollableView.this.rootWorldView.setMemoryWarning(true);
                }

                PSCPriority priority = PSCPriority.IMMEDIATE;

                if (PSCScrollableView.this.loadedPageIndex > PSCScrollableView.this.preloadDistance) {
                    priority = PSCPriority.NORMAL;
                }

                PSCScrollableView.this.finishPromise(false, priority);
            }
        });

        // Set synchronously while the page promises may still be pending, so a second alloc call
        // sees the view as already allocated.
        this.isAllocated = true; // Prevent double allocation
    }

    /**
     * Returns null and only stores the size when newSize is null or empty. Otherwise, when either
     * dimension grows, the hookBefore enlarges the content to the per-axis maximum so the
     * animation has room, and the hookAfter applies the exact final size.
     */
    public PSCAnimatorEntry animateContentSize(final ArrayList newSize) {

        PSCAnimatorEntry animatorEntry = null;

        if (newSize != null && newSize.size() > 0) {
            final int oldWidth = this.contentSize.get(0).intValue();
            final int oldHeight = this.contentSize.get(1).intValue();
            final int newWidth = ((Number) newSize.get(0)).intValue();
            final int newHeight = ((Number) newSize.get(1)).intValue();

            animatorEntry = new PSCAnimatorEntry(this, "animateContentSize");

            if (oldWidth < newWidth || oldHeight < newHeight) {
                animatorEntry.hookBefore.add(new Runnable() {
                    public void run() {
                        ArrayList maxSize = new ArrayList();
                        maxSize.add(Math.max(oldWidth, newWidth));
                        maxSize.add(Math.max(oldHeight, newHeight));
                        PSCScrollableView.this.setContentSize(maxSize);
                    }
                });
            }

            animatorEntry.hookAfter.add(new Runnable() {
                public void run() {
                    PSCScrollableView.this.setContentSize(newSize);
                }
            });

            // Only when the offset is not animated explicitly is the current scroll clamped to the
            // new scrollable range. For example, with content width shrinking from 1000 to 600,
            // view width 400 and scrollX 500, the offset becomes min(500, 200) = 200. That offset
            // animation is driven by this entry's update callbacks.
            if (this.mPropertiesToAnimate.indexOf("defaultContentOffset") == -1) {
                boolean isAnimatingContentSize = false;
                ArrayList offset = new ArrayList();
                if (this.horizontalScrollView != null) {
                    isAnimatingContentSize = true;

                    offset.add(Math.min(this.horizontalScrollView.getScrollX(), newWidth - getWidth()));
                } else {
                    offset.add(0);
                }

                if (this.verticalScrollView != null) {
                    isAnimatingContentSize = true;

                    offset.add(Math.min(this.verticalScrollView.getScrollY(), newHeight - getHeight()));
                } else {
                    offset.add(0);
                }

                if (isAnimatingContentSize) {

                    final PSCAnimatorEntry offsetEntry = animateDefaultContentOffset(offset);
                    if (offsetEntry != null) {

                        animatorEntry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
                            public boolean onUpdate(ValueAnimator animator) {
                                return offsetEntry.onUpdate(animator);
                            }
                        });
                    }
                }

            }

        }

        // The field changes right away, before the hooks run, so sendSynchronizationStatus and
        // getPageRect already use the target size during the animation.
        this.contentSize = newSize;

        return animatorEntry;
    }

    /**
     * Start positions are captured when the entry is built, not when it starts, so the entry
     * should be started right after creation. An axis without a scroll view stays at 0 and is
     * skipped during updates.
     */
    public PSCAnimatorEntry animateDefaultContentOffset(ArrayList offset) {
        final boolean isAnimateX = this.horizontalScrollView != null;
        final int startX;
        final int endX;
        if (isAnimateX) {
            startX = this.horizontalScrollView.getScrollX();
            endX = ((Number) offset.get(0)).intValue();
        } else {
            startX = 0;
            endX = 0;
        }

        final boolean isAnimateY;
        final int startY;
        final int endY;
        isAnimateY = this.verticalScrollView != null;
        if (isAnimateY) {
            startY = this.verticalScrollView.getScrollY();
            endY = ((Number) offset.get(1)).intValue();
        } else {
            startY = 0;
            endY = 0;
        }

        PSCAnimatorEntry animatorEntry = new PSCAnimatorEntry(this, "animateDefaultContentOffset");

        animatorEntry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(ValueAnimator animator) {

                // getAnimatedFraction already includes the animator's interpolator, so the scroll
                // follows a decelerating curve when one is set. For example, startY 100, endY 500
                // and fraction 0.5 give 300.
                float progress = animator.getAnimatedFraction();

                if (isAnimateY) {
                    PSCScrollableView.this.verticalScrollView.setScrollY((int) (startY + ((endY - startY) * progress)));
                }

                if (isAnimateX) {
                    PSCScrollableView.this.horizontalScrollView.setScrollX((int) (startX + (progress * (endX - startX))));
                }

                return false;
            }
        });

        return animatorEntry;
    }

    /**
     * The change takes effect immediately; returning null means there is no animation entry to
     * run.
     */
    public PSCAnimatorEntry animateIsUserScroll(Boolean newValue) {
        setIsUserScroll(newValue);

        return null;
    }

    /**
     * A child is allocatable only if it touches the area preloadDistance pages around the current
     * offset.
     */
    @Override
    public boolean childWillBeAllocated(IPSCPoolObject child) {
        final Rect scrollRect = getPageRect(this.preloadDistance);

        return isObjectInRect(child, scrollRect);
    }

    @Override
    public void clear() {
        // The offset is written into the entry seeded by initializePoolObject; if no entry exists
        // for this proxy id nothing is saved.
        super.clear();

        //Save position
        ArrayList oldPos = PSCScrollableView.sOldScrollPosition.get(this.proxyId);
        if (oldPos != null) {
            oldPos.set(0, this.scrollOffsetX);
            oldPos.set(1, this.scrollOffsetY);
        }
    }

    @Override
    protected void constructChildren() {
        super.constructChildren();

        // Children must exist before the scroll position is applied, otherwise the scroll views
        // have no content to scroll over.
        restoreContentOffset();
    }

    @Override
    public void dealloc() {
        super.dealloc();

        // Forgetting the current marker lets the same marker fire again after the next load.
        this.currentMarker = null;
    }

    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();

        // Only deallocates, so children outside the preload area are released without allocating
        // new ones.
        updateChildAllocations(false, true);
    }

    @Override
    public Promise initializePoolObject(IPSCManager manager, String poolObjectId, HashMap config) {
        super.initializePoolObject(manager, poolObjectId, config);

        // The content view receives the same id and config, so its listeners and interaction
        // settings belong to this object; contentView must already exist at this point.
        this.contentView.initializePoolObject(manager, poolObjectId, config);

        // A saved offset from an earlier life of the same id is restored; otherwise [0, 0] is
        // stored, so that clear has an entry to update later.
        if (PSCScrollableView.sOldScrollPosition.get(poolObjectId) != null) {
            this.scrollOffsetX = ((Number) PSCScrollableView.sOldScrollPosition.get(poolObjectId).get(0)).intValue();
            this.scrollOffsetY = ((Number) PSCScrollableView.sOldScrollPosition.get(poolObjectId).get(1)).intValue();

        } else {
            ArrayList defaultValue = new ArrayList();
            defaultValue.add(0);
            defaultValue.add(0);

            PSCScrollableView.sOldScrollPosition.put(poolObjectId, defaultValue);
        }

        if (config.get("contentSize") != null) {
            // The content size is applied before load, so the page rectangles and synchronization
            // can use it.
            this.setContentSize((ArrayList) config.get("contentSize"));
        }

        // Get root world view
        IPSCPoolObject worldView = this.getWorldView();
        if (worldView != null && worldView instanceof PSCRootWorldView) {
            this.rootWorldView = (PSCRootWorldView) worldView;
        }

        return null;
    }

    @Override
    public void load() {
        super.load();

        this.setHardwareAccelerationEnabled(true);

        // After restoring the offset, any marker lying exactly at the offset fires once unless it
        // is already the current marker. percent uses integer division over the x-sorted list, so
        // with 4 markers index 1 gives 100 / 3 = 33.
        restoreContentOffset(); // Allows multiple calls but positions after parent is loaded

        int markerSize = this.mMarkersX.size();
        for (int i = 0; i < markerSize; i++) {

            float percent = markerSize > 1 ? ((100 * i) / (markerSize - 1)) : 0;

            ArrayList marker = (ArrayList) this.mMarkersX.get(i);

            if (!marker.get(0).equals(this.currentMarker) && this.scrollOffsetX == ((Number) ((ArrayList) marker.get(1)).get(0)).intValue() && this.scrollOffsetY == ((Number) ((ArrayList) marker.get(1)).get(1)).intValue()) {
                this.manager.callJavascript("window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + escapeJsString(String.valueOf(marker.get(0))) + "'])");

                this.getSyncable().dispatchSynchro("markers", percent, true, false);

                this.currentMarker = (String) marker.get(0);

                sendSynchronizationStatus(true, false);
            }
        }
    }

    /**
     * When this view does not consume the double tap, it is offered to each ancestor PSCUnitView,
     * walking up until one accepts. This method still returns false in that case.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (!super.onDoubleTap(event)) {
            ViewParent target = getParent();
            while (target != null && !(target instanceof PSCUnitView && ((PSCUnitView) target).onDoubleTap(event))) {
                target = target.getParent();
            }

            return false;
        }
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // GestureDetector may deliver a null first event, so the fling is refused before it
        // reaches the handlers.
        if (e1 == null || e2 == null) {
            return false;
        }

        if (!super.onFling(e1, e2, velocityX, velocityY)) {
            ViewParent target = getParent();
            while (target != null && !(target instanceof PSCUnitView && ((PSCUnitView) target).onFling(e1, e2, velocityX, velocityY))) {
                target = target.getParent();
            }

            return false;
        }
        return true;
    }

    /**
     * triggerMarkers must run before the offsets are updated, because it measures the move from
     * the stored offset to the new one. Allocation is always allowed; deallocation happens only
     * when there is no root world view or a memory warning is active.
     */
    public void onScrollChanged(FrameLayout scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        triggerMarkers(scrollX, scrollY);

        this.scrollOffsetX = scrollX;
        this.scrollOffsetY = scrollY;
        updateChildAllocations(true, this.rootWorldView == null || this.rootWorldView.isMemoryWarning());

        sendSynchronizationStatus(true, false);
    }

    @Override
    public void onScrollEnd(FrameLayout scrollView) {
        // After any scroll ends, later offsets count as the user's own again rather than as
        // synchronization results.
        this.getSyncable().setFromSynchro(false);
    }

    @Override
    public void onScrollStart(FrameLayout scrollView, boolean isDragging) {
        // Only the first drag clears the synchronization flag; later drags leave it to
        // onScrollEnd.
        if (this.isFirstScroll && isDragging) {
            this.isFirstScroll = false;
            this.getSyncable().setFromSynchro(false);
        }
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (!super.onSingleTapConfirmed(e)) {
            ViewParent target = getParent();
            while (target != null && !(target instanceof PSCUnitView && ((PSCUnitView) target).onSingleTapConfirmed(e))) {
                target = target.getParent();
            }

            return false;
        }
        return true;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        if (!super.onSingleTapUp(event)) {
            ViewParent target = getParent();
            while (target != null && !(target instanceof PSCUnitView && ((PSCUnitView) target).onSingleTapUp(event))) {
                target = target.getParent();
            }

            return false;
        }
        return true;
    }

    @Override
    public void removeEventListener(String name) {
        if (this.contentView != null) {
            this.contentView.removeEventListener(name);
        }
    }

    @Override
    public boolean sendSynchronizationStatus(boolean isUserAction, boolean isForced) {

        if (this.contentSize == null || this.contentSize.size() <= 0) {
            return false;
        }

        boolean isUpdated = false;
        final int contentWidth = this.contentSize.get(0).intValue();
        final int contentHeight = this.contentSize.get(1).intValue();
        final int width = getWidth();
        final int height = getHeight();

        int zoneWidth = contentWidth - width;

        if (zoneWidth > 0) {
            float synchroAmount = (this.scrollOffsetX * 100) / ((float) zoneWidth);
            if (getSyncable().dispatchSynchro("x", synchroAmount, isUserAction, isForced)) {
                isUpdated = true;
            }
        }

        int zoneHeight = contentHeight - height;
        if (zoneHeight > 0) {
            float synchroAmount = (this.scrollOffsetY * 100) / ((float) zoneHeight);
            if (getSyncable().dispatchSynchro("y", synchroAmount, isUserAction, isForced)) {
                isUpdated = true;
            }
        }

        return isUpdated;
    }

    public void setContentSize(ArrayList size) {

        this.contentSize = size;

        // Pinning params, minimum and maximum to the same values fixes the content to exactly the
        // given size; a null or empty list leaves the layout untouched.
        if (this.contentSize != null && this.contentSize.size() > 0) {
            int contentWidth = this.contentSize.get(0).intValue();
            int contentHeight = this.contentSize.get(1).intValue();

            // The cast relies on the content view's parent giving it FrameLayout params, as the
            // scroll views do.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();

            if (params == null) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            params.width = contentWidth;
            params.height = contentHeight;

            this.contentView.setLayoutParams(params);
            this.contentView.setMinimumWidth(contentWidth);
            this.contentView.setMinimumHeight(contentHeight);
            this.contentView.setMaximumWidth(contentWidth);
            this.contentView.setMaximumHeight(contentHeight);

        }
    }

    /**
     * A value of -1 on an axis leaves that axis unchanged; Float values from synchronize are
     * truncated by intValue. Offsets coming from synchronization do not overwrite the stored
     * offsets here. Before load the scroll views are not moved, and the stored offset is applied
     * later by restoreContentOffset.
     */
    public void setDefaultContentOffset(ArrayList offset) {
        final int offsetX = ((Number) offset.get(0)).intValue();
        final int offsetY = ((Number) offset.get(1)).intValue();

        if (!this.getSyncable().isFromSynchro()) {
            this.scrollOffsetX = offsetX;
            this.scrollOffsetY = offsetY;
        }

        if (this.isLoaded) {
            if (this.horizontalScrollView != null && offsetX != -1) {
                // Each scroll view only moves on its own axis, so the other coordinate is passed
                // as 0.
                this.horizontalScrollView.scrollTo(offsetX, 0);
            }

            if (this.verticalScrollView != null && offsetY != -1) {
                this.verticalScrollView.scrollTo(0, offsetY);
            }
        }
    }

    public void setIsUserScroll(Boolean value) {

        // Both the field and the scroll views' isScrollingEnabled are updated, so the flag and the
        // views never disagree; a null value cannot be unboxed.
        this.mIsUserScroll = value.booleanValue();

        if (this.horizontalScrollView != null) {
            this.horizontalScrollView.isScrollingEnabled = value;
        }

        if (this.verticalScrollView != null) {
            this.verticalScrollView.isScrollingEnabled = value;
        }
    }

    @Override
    public void setMarkers(LinkedHashMap markers) {
        super.setMarkers(markers);
        ArrayList formattedList = new ArrayList();

        // Each marker becomes a [name, position] entry. The three clones share these entry objects
        // but are sorted independently, and Collections.sort is stable, so markers with equal keys
        // keep the order they had in mMarkers.
        for (Iterator it = this.mMarkers.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            ArrayList entry = new ArrayList();
            entry.add(key);
            entry.add(this.mMarkers.get(key));
            formattedList.add(entry);
        }

        this.mMarkersX = ((ArrayList) formattedList.clone());
        this.mMarkersY = ((ArrayList) formattedList.clone());
        this.mMarkersGlobal = ((ArrayList) formattedList.clone());

        Collections.sort(this.mMarkersX, new Comparator<ArrayList>() {
            @Override
            public int compare(ArrayList one, ArrayList two) {
                float oneValue = ((Number) ((ArrayList) one.get(1)).get(0)).floatValue();
                float twoValue = ((Number) ((ArrayList) two.get(1)).get(0)).floatValue();

                if (oneValue < twoValue) {
                    return -1;
                } else if (oneValue > twoValue) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        Collections.sort(this.mMarkersY, new Comparator<ArrayList>() {
            @Override
            public int compare(ArrayList one, ArrayList two) {
                float oneValue = ((Number) ((ArrayList) one.get(1)).get(1)).floatValue();
                float twoValue = ((Number) ((ArrayList) two.get(1)).get(1)).floatValue();

                if (oneValue < twoValue) {
                    return -1;
                } else if (oneValue > twoValue) {
                    return 1;
                } else {
                    return 0;
                }

            }
        });

        // Orders by x, then by y for equal x. synchronize maps a "markers" percentage onto this
        // list's indices.
        Collections.sort(this.mMarkersGlobal, new Comparator<ArrayList>() {
            @Override
            public int compare(ArrayList one, ArrayList two) {
                float oneValue = ((Number) ((ArrayList) one.get(1)).get(0)).floatValue();
                float twoValue = ((Number) ((ArrayList) two.get(1)).get(0)).floatValue();
                float oneValue2 = ((Number) ((ArrayList) one.get(1)).get(1)).floatValue();
                float twoValue2 = ((Number) ((ArrayList) two.get(1)).get(1)).floatValue();

                if (oneValue < twoValue) {
                    return -1;
                } else if (oneValue > twoValue) {
                    return 1;
                } else if (oneValue2 < twoValue2) {
                    return -1;
                } else if (oneValue2 > twoValue2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    public void setScrollFlags(Integer flags) {
        if (flags != null) {
            // Only the hidden-scrollbar bit changes the views here. Both scrollbar directions are
            // toggled on each scroll view, and a null flags value changes nothing.
            Boolean hasHiddenScrollbar = (flags.intValue() & scrollHiddenFlag) != 0;
            Boolean hasNoBounce = (flags.intValue() & noScrollBouncesFlag) != 0;

            if (this.horizontalScrollView != null) {
                this.horizontalScrollView.setVerticalScrollBarEnabled(!hasHiddenScrollbar.booleanValue());
                this.horizontalScrollView.setHorizontalScrollBarEnabled(!hasHiddenScrollbar.booleanValue());
            }

            if (this.verticalScrollView != null) {
                this.verticalScrollView.setVerticalScrollBarEnabled(!hasHiddenScrollbar.booleanValue());
                this.verticalScrollView.setHorizontalScrollBarEnabled(!hasHiddenScrollbar.booleanValue());
            }
        }
    }

    public void setSnapMarkers(LinkedHashMap markers) {
        this.mSnapMarkers = markers;
    }

    @Override
    public void setUserInteraction(Boolean value) {
        // Interaction is pushed to the scroll views and the content view. Turning it on also
        // registers a "forceGestureDetection" listener with no runnable, always on the main
        // thread; turning it off removes the listener on the calling thread.
        super.setUserInteraction(value);

        if (this.horizontalScrollView != null) {
            this.horizontalScrollView.isUserInteraction = value;
        }

        if (this.verticalScrollView != null) {
            this.verticalScrollView.isUserInteraction = value;
        }

        this.contentView.setUserInteraction(value);

        if (value) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                addEventListener("forceGestureDetection", null);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PSCScrollableView.this.addEventListener("forceGestureDetection", null);
                    }
                });
            }
        } else {
            removeEventListener("forceGestureDetection");
        }
    }

    /**
     * Turns a percentage from another object into a target offset, marking it as
     * synchronization-driven so that onScrollChanged's dispatch is not treated as a user action.
     * -1 marks the axis that should stay where it is.
     */
    public void synchronize(String property, float percent, boolean noAnim) {

        this.getSyncable().setFromSynchro(true);

        float tempOffsetX = -1.0f;
        float tempOffsetY = -1.0f;

        if (property.equals("x")) {
            int contentWidth = this.contentSize.get(0).intValue();
            // The view size comes from the current transform when one is set, and from the data's
            // constraint otherwise. For example, percent 25, content width 1400 and width 400 give
            // 25 * 1000 / 100 = 250.
            int width = this.mTransform == null ? ((Number) ((HashMap) this.data.get("constraint")).get("width")).intValue() : ((Number) this.mTransform.get("width")).intValue();

            tempOffsetX = (percent * ((float) (contentWidth - width))) / 100.0f;
        } else if (property.equals("y")) {
            int contentHeight = this.contentSize.get(1).intValue();
            int height = this.mTransform == null ? ((Number) ((HashMap) this.data.get("constraint")).get("height")).intValue() : ((Number) this.mTransform.get("height")).intValue();

            tempOffsetY = (percent * ((float) (contentHeight - height))) / 100.0f;
        } else if (property.equals("markers") && this.mMarkersGlobal.size() > 0) {
            // The percentage is mapped to the nearest marker index and clamped to the list. For
            // example, with 5 markers and 60 percent, round(4 * 0.6) = round(2.4) = 2, so both
            // axes jump to the third marker.
            int index = Math.min(Math.max(0, Math.round(((((float) (this.mMarkersGlobal.size() - 1)) * percent) / 100.0f))), this.mMarkersGlobal.size() - 1);

            if (index < this.mMarkersGlobal.size()) {
                ArrayList marker = (ArrayList) this.mMarkersGlobal.get(index);

                tempOffsetX = ((Number) ((ArrayList) marker.get(1)).get(0)).floatValue();
                tempOffsetY = ((Number) ((ArrayList) marker.get(1)).get(1)).floatValue();
            }
        }

        // Before load, or without animation, the offset is stored and applied by
        // setDefaultContentOffset; afterwards it scrolls smoothly, and each resulting scroll
        // change is reported through onScrollChanged.
        if (!this.isLoaded || noAnim) {
            ArrayList offset = new ArrayList();
            offset.add(tempOffsetX);
            offset.add(tempOffsetY);

            setDefaultContentOffset(offset);
        } else {
            if (this.horizontalScrollView != null && tempOffsetX != -1.0f) {
                this.horizontalScrollView.smoothScrollTo((int) tempOffsetX, 0);
            }
            if (this.verticalScrollView != null && tempOffsetY != -1.0f) {
                this.verticalScrollView.smoothScrollTo(0, (int) tempOffsetY);
            }
        }
    }

    /**
     * Markers are checked along whichever axis moved more, with ties going to y. They are scanned
     * in travel order, ascending when moving forward and descending when moving back, so several
     * passed markers fire in the order they were crossed. No movement triggers nothing.
     */
    public void triggerMarkers(int scrollX, int scrollY) {
        ArrayList markersToScan = this.mMarkersY;
        int deltaX = scrollX - this.scrollOffsetX;
        int deltaY = scrollY - this.scrollOffsetY;
        int delta = deltaY;
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            delta = deltaX;
            markersToScan = this.mMarkersX;
        }

        int markerSize = markersToScan.size();

        if (delta > 0) {
            for (int i = 0; i < markerSize; i++) {
                // Integer division before the float cast: with 3 markers, index 1 gives 100 / 2 =
                // 50.
                float percent = markerSize > 1 ? ((float) ((i * 100) / (markerSize - 1))) : 0.0f;
                triggerMarker((ArrayList) markersToScan.get(i), scrollX, scrollY, percent);
            }
        } else if (delta < 0) {
            for (int i = markersToScan.size() - 1; i >= 0; i--) {
                float percent = markerSize > 1 ? ((float) ((i * 100) / (markerSize - 1))) : 0.0f;
                triggerMarker((ArrayList) markersToScan.get(i), scrollX, scrollY, percent);
            }
        }
    }

    public void unload() {
        super.unload();

        this.currentMarker = null;
    }

    /**
     * Page 1 is the viewport at the current offset. Page n is n viewports wide and tall, centred
     * on the viewport, with its origin clamped to 0 and its size clamped to the content size. For
     * example, a viewport of 400x600, content 400x1200 and offset (0, 300) give page 1 = (0, 300,
     * 400, 900) and page 2 = (0, 0, 400, 1200). Page 3 equals page 2, which ends the chain in
     * createPagePipe.
     */
    private Rect getPageRect(int pageIndex) {
        float newOffsetX = (float) this.scrollOffsetX;
        float newOffsetY = (float) this.scrollOffsetY;
        float newWidth = (float) getCurrentWidth();
        float newHeight = (float) getCurrentHeight();

        if (pageIndex > 1) {
            newOffsetX -= (((float) (pageIndex - 1)) * newWidth) / 2.0f;
            newOffsetY -= (((float) (pageIndex - 1)) * newHeight) / 2.0f;

            newWidth *= (float) pageIndex;
            newHeight *= (float) pageIndex;
        }

        newOffsetX = Math.max(newOffsetX, 0.0f);
        newOffsetY = Math.max(newOffsetY, 0.0f);
        newWidth = Math.min(newWidth, (float) this.contentSize.get(0).intValue());
        newHeight = Math.min(newHeight, (float) this.contentSize.get(1).intValue());

        Point a = new Point((int) newOffsetX, (int) newOffsetY);
        Point b = new Point((int) (newWidth + newOffsetX), (int) newOffsetY);
        Point c = new Point((int) newOffsetX, (int) (newHeight + newOffsetY));
        Point d = new Point((int) (newWidth + newOffsetX), (int) (newHeight + newOffsetY));

        // Taking the minimum and maximum over the four corners gives left, top, right, bottom in
        // order, so the Rect is well formed whatever the signs.
        return new Rect(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)), Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)), Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
    }

    @Override
    public boolean onFling(FrameLayout scrollView, int finalX, int finalY) {

        if ((this.mSnapMarkers != null)) {
            // This reads the snap state left by the previous fling, before findSnapPosition
            // overwrites it below.
            boolean previousIsSnappedX = this.isSnappedX || this.isSnappedY;
            int newScrollX = 0;
            int newScrollY = 0;

            if (finalX == -1) {
                if (this.horizontalScrollView != null) {
                    newScrollX = this.horizontalScrollView.getScrollX();
                }
            } else {
                newScrollX = findSnapPosition("x", finalX, finalX - this.scrollOffsetX > 0, 0, this.scrollOffsetX, getWidth());
            }

            if (finalY == -1) {
                if (this.verticalScrollView != null) {
                    newScrollY = this.verticalScrollView.getScrollY();
                }
            } else {
                newScrollY = findSnapPosition("y", finalY, finalY - this.scrollOffsetY > 0, 1, this.scrollOffsetY, getHeight());
            }

            // finalX and finalY are compared with the computed positions because
            // findSnapPosition returns its final position argument unchanged when no snap marker
            // applies, so equality means nothing snapped on either axis.
            if (previousIsSnappedX || finalX != newScrollX || finalY != newScrollY) {
                // The animation takes 0.4 ms per pixel along the longer move, for example 500
                // pixels take 200 ms, or a fixed 200 ms when the previous fling had snapped.
                final int snapDuration = (int) Math.max(Math.abs(newScrollX - this.scrollOffsetX) * 0.4, Math.abs(newScrollY - this.scrollOffsetY) * 0.4);
                final boolean useShortDuration = previousIsSnappedX;

                ArrayList offset = new ArrayList();
                offset.add(newScrollX);
                offset.add(newScrollY);

                PSCAnimatorEntry animatorEntry = animateDefaultContentOffset(offset);
                if (animatorEntry != null) {

                    PSCAnimatorManager animatorManager = new PSCAnimatorManager();

                    animatorManager.addEntry(animatorEntry);

                    ValueAnimator valueAnimator = animatorManager.getValueAnimator();
                    valueAnimator.setDuration(useShortDuration ? 200 : (long) snapDuration);
                    valueAnimator.setInterpolator(new DecelerateInterpolator());

                    // Before hooks run first, then the animator starts with the decelerating
                    // interpolator set above.
                    animatorManager.triggerHookBefore();
                    animatorManager.start();
                }
                return false;

            }

        }

        return true;
    }

    /**
     * Returns null once the page area equals the previous page's, which means everything reachable
     * has been covered. Otherwise it returns a pipe that allocates the not-yet-allocated children
     * of flat_child_ids that intersect this page.
     */
    private DonePipe createPagePipe(final int pageIndex) {
        final Rect pageRect = getPageRect(pageIndex);

        if (pageIndex > 1) {
            final Rect previousPageRect = getPageRect(pageIndex - 1);
            if (pageRect.equals(previousPageRect)) {
                // The area no longer grows, so there is no further page to load
                return null;
            }
        }

        return new DonePipe() {
            @Override
            public Promise pipeDone(Object o) {
                // Only the first page is still loaded while a memory warning is active
                if (pageIndex > 1 && PSCScrollableView.this.rootWorldView != null && PSCScrollableView.this.rootWorldView.isMemoryWarning()) {
                    // Rejecting here stops the chain and routes control to alloc's failure
                    // callback.
                    DeferredObject d = new DeferredObject();
                    d.reject(null);
                    return d.promise();
                }

                List promises = new ArrayList();
                Object flatChildIds = PSCScrollableView.this.data.get("flat_child_ids");
                if (!(flatChildIds == null || !(flatChildIds instanceof ArrayList))) {

                    for (String childId : (ArrayList<String>) flatChildIds) {
                        IPSCPoolObject view = PSCScrollableView.this.manager.getView(childId);

                        // A child with no view yet is registered with the manager under this
                        // object's proxy id, to be allocated when it appears; already allocated
                        // children and those outside the page are skipped.
                        if (view == null || view.isAllocated() || !PSCScrollableView.this.isObjectInRect(view, pageRect)) {
                            if (view == null) {
                                PSCScrollableView.this.manager.addNeedAllocations(childId, PSCScrollableView.this.proxyId);
                            }
                        } else {
                            // The priority is the enum constant at ordinal pageIndex - 1, clamped
                            // to the last constant, so farther pages never go past the last
                            // priority.
                            Promise p = view.alloc(PSCPriority.values()[Math.min(pageIndex - 1, PSCPriority.values().length - 1)]);
                            promises.add(p);
                        }
                    }
                }


                PSCDebug.log().d("LOAD page %d %s (%d) %s", pageIndex, PSCPriority.values()[Math.min(pageIndex - 1, PSCPriority.values().length - 1)].toString(), promises.size(), PSCScrollableView.this.proxyId);
                // The index is recorded as soon as the page starts, whether or not its allocations
                // later succeed.
                PSCScrollableView.this.loadedPageIndex = pageIndex;

                if (!promises.isEmpty()) {
                    // jdeferred's when over several promises resolves once all of them have
                    // resolved and fails if any one fails; an empty page resolves at once so the
                    // chain moves on.
                    return new DefaultDeferredManager().when((Promise[]) promises.toArray(new Promise[promises.size()]));
                } else {
                    DeferredObject d = new DeferredObject();
                    d.resolve(null);
                    return d.promise();
                }
            }
        };
    }

    /**
     * Children are visited in reverse index order; mayAlloc and mayDealloc gate each direction
     * separately. Unit views are blinded whenever they are outside the preload area, even when
     * neither allocation nor deallocation is allowed.
     */
    private void updateChildAllocations(boolean mayAlloc, boolean mayDealloc) {
        IPSCPoolObject child;
        boolean isInRect;

        final Rect pageRect = getPageRect(this.preloadDistance);
        for (int i = this.contentView.getChildCount() - 1; i >= 0; i--) {
            View viewChild = this.contentView.getChildAt(i);
            if (viewChild instanceof IPSCPoolObject) {
                child = (IPSCPoolObject) viewChild;
                isInRect = isObjectInRect(child, pageRect);

                if (!child.isAllocated() && isInRect && mayAlloc) {
                    child.alloc(PSCPriority.IMMEDIATE);
                } else if (child.isAllocated() && !isInRect && mayDealloc) {
                    child.dealloc();
                }

                if (viewChild instanceof PSCUnitView) {
                    ((PSCUnitView) viewChild).setBlinded(!isInRect);
                }
            }
        }
    }

    /**
     * Unit views are tested by their bounding box against the rectangle; any other pool object
     * falls back to the parent class's allocation rule.
     */
    private boolean isObjectInRect(IPSCPoolObject object, Rect r) {
        if (object instanceof PSCUnitView) {
            Rect childRect = ((PSCUnitView) object).getBoundingBox();

            return Rect.intersects(r, childRect) || r.contains(childRect);
        }
        return super.childWillBeAllocated(object);
    }

    private void restoreContentOffset() {

        // A stored (0, 0) offset is not applied, so a fresh view keeps the scroll views' own
        // starting position.
        if (this.scrollOffsetY != 0 || this.scrollOffsetX != 0) {
            ArrayList offset = new ArrayList();
            offset.add(this.scrollOffsetX);
            offset.add(this.scrollOffsetY);

            setDefaultContentOffset(offset);
        }
    }

    /**
     * Enables or disables the use of hardware acceleration on all children that are PSCGraphicWorldView
     *
     * @param enable if set to true hardware acceleration will be enabled else it will be disabled.
     */
    private void setHardwareAccelerationEnabled(boolean enable) {

        // Only direct children of the content view are visited; deeper descendants are left as
        // they are.
        int contentViewChildCount = this.contentView.getChildCount();
        for (int i = 0; i < contentViewChildCount; i++) {
            View viewChild = this.contentView.getChildAt(i);

            if (viewChild instanceof PSCGraphicWorldView) {
                if (enable) {
                    ((PSCGraphicWorldView) viewChild).enableHardwareAcceleration();
                } else {
                    ((PSCGraphicWorldView) viewChild).disableHardwareAcceleration();
                }
            }
        }
    }

    /**
     * Walks the snap positions of one axis, in list order, looking for the first one past
     * scrollPos in the travel direction. The list is assumed sorted ascending along that axis. The
     * result is that snap position, or finalPosition itself when none applies. As a side effect
     * isSnappedX or isSnappedY records whether a snap was found.
     */
    private int findSnapPosition(String dimension, int finalPosition, boolean goingNext, int snapIndex, int scrollPos, int viewDimension) {
        int snapTarget = -1;
        int snapPositionsCount;
        ArrayList snapPositions = (ArrayList) this.mSnapMarkers.get(dimension);

        snapPositionsCount = snapPositions.size();
        int i;
        ArrayList snap;
        ArrayList dataSnapPosition;
        int snapPosition;
        // Forward: positions at or behind scrollPos are skipped. The first one ahead is the target
        // unless the fling ends a whole view size or more before it. For example, with view 400,
        // scrollPos 0 and snaps at 0, 500, 1000, a final position of 300 or 700 snaps to 500,
        // while 50 (450 short) does not snap and 50 is returned.
        if (goingNext) {
            i = 0;
            while (i < snapPositionsCount) {
                snap = (ArrayList) snapPositions.get(i);
                dataSnapPosition = (ArrayList) ((LinkedHashMap) snap.get(1)).get("data");
                snapPosition = ((Number) dataSnapPosition.get(snapIndex)).intValue();
                if (snapPosition <= scrollPos) {
                    i++;
                } else if (finalPosition < snapPosition && snapPosition - finalPosition >= viewDimension) {
                    snapTarget = -1;
                    break;
                } else {
                    snapTarget = snapPosition;
                    break;
                }
            }
        } else {
            // Backward mirrors the forward case: the list is walked from its end, and positions at
            // or ahead of scrollPos are skipped.
            i = snapPositionsCount - 1;
            while (i >= 0) {
                snap = (ArrayList) snapPositions.get(i);
                dataSnapPosition = (ArrayList) ((LinkedHashMap) snap.get(1)).get("data");
                snapPosition = ((Number) dataSnapPosition.get(snapIndex)).intValue();
                if (snapPosition >= scrollPos) {
                    i--;
                } else if (finalPosition > snapPosition && finalPosition - snapPosition >= viewDimension) {
                    snapTarget = -1;
                    break;
                } else {
                    snapTarget = snapPosition;
                    break;
                }
            }
        }

        if (dimension.equals("x")) {
            this.isSnappedX = snapTarget != -1;
        } else {
            this.isSnappedY = snapTarget != -1;
        }

        return snapTarget != -1 ? snapTarget : finalPosition;
    }

    /**
     * The order of the two limits does not matter; shouldBeEqual chooses an inclusive or exclusive
     * range.
     */
    private boolean isInRange(int number, int limitA, int limitB, boolean shouldBeEqual) {
        int min = Math.min(limitA, limitB);
        int max = Math.max(limitA, limitB);
        if (shouldBeEqual) {
            return number >= min && number <= max;
        } else {
            return number > min && number < max;
        }
    }

    private void triggerMarker(ArrayList marker, int newScrollX, int newScrollY, float percent) {
        // A marker fires when both its x and y lie between the stored old offset and the new one,
        // inclusive. For example, with old y 100, new y 300, x unchanged at 0 and a marker at (0,
        // 200), it fires.
        if (isInRange(((Number) ((ArrayList) marker.get(1)).get(0)).intValue(), newScrollX, this.scrollOffsetX, true) && isInRange(((Number) ((ArrayList) marker.get(1)).get(1)).intValue(), newScrollY, this.scrollOffsetY, true)) {
            // Refiring is suppressed only when this marker is already current and the old offset
            // sits exactly on it, so resting on a marker does not repeat the event, but coming
            // back to it does.
            if (!marker.get(0).equals(this.currentMarker) || this.scrollOffsetX != ((Number) ((ArrayList) marker.get(1)).get(0)).intValue() || this.scrollOffsetY != ((Number) ((ArrayList) marker.get(1)).get(1)).intValue()) {
                this.manager.callJavascript("window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + escapeJsString(String.valueOf(marker.get(0))) + "'])");
                this.getSyncable().dispatchSynchro("markers", percent, true, false);

                this.currentMarker = (String) marker.get(0);
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
