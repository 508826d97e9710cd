/*
 * Vertical scroll view that reports scroll start, each change, flings and scroll end to one
 * PSCScrollViewListener, and decides whether it or its parent gets drag gestures. onScrollChanged
 * forwards every change. On the first change after idle it reports a start and posts a
 * ScrollIdleChecker that polls every 100 ms. The end is reported once touchActive is false and
 * more than 100 ms have passed since the last change. A private OverScroller copies the position
 * from onOverScrolled so it can predict fling targets and spring back. The touch methods set
 * touchActive, and the checker reads it.
 */
package com.ixvazo.pandasuitesdk.core.ui.vendor.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ScrollView;

public class PSCObservableScrollView
        extends ScrollView {

    /**
     * isUserInteraction off lets every touch pass through; isScrollingEnabled off only stops this
     * view's own drag handling.
     */
    public boolean isScrollingEnabled = true;
    public boolean isUserInteraction = true;
    private PSCScrollViewListener listener = null;
    /**
     * -1 means no scroll run is open; otherwise it holds the time of the latest change in
     * milliseconds.
     */
    private long lastScrollTime = -1L;
    private OverScroller scroller = null;
    private int currentScrollX = 0;
    private int currentScrollY = 0;
    private float downX = 0.0F;
    private float downY = 0.0F;
    private boolean touchActive;

    public PSCObservableScrollView(Context context) {
        super(context);
        this.scroller = new OverScroller(getContext());
    }

    public PSCObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = new OverScroller(getContext());
    }

    public PSCObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.scroller = new OverScroller(getContext());
    }

    /**
     * Child width minus padded view width, floored at 0; 0 when there is no child.
     */
    private int getScrollRange() {
        int range = 0;
        if (getChildCount() > 0) {
            range = Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
        }

        return range;
    }

    /**
     * The spring-back runs before the listener is told, so the private scroller is settled when
     * onScrollEnd runs.
     */
    private void notifyScrollEnd() {
        this.scroller.springBack(this.currentScrollX, this.currentScrollY, 0, getScrollRange(), 0, 0);
        if (this.listener != null) {
            this.listener.onScrollEnd(this);
        }
    }

    private void notifyScrollStart() {
        if (this.listener != null) {
            this.listener.onScrollStart(this, this.touchActive);
        }
    }

    /**
     * Simulates the fling on the private scroller to get its stop point, with overscroll of half
     * the inner height. Example: inner 800 and child 2000 allow Y up to 1200 and 400 of
     * overscroll. The listener receives that final Y and -1 for X. If it returns false, the base
     * fling never starts.
     */
    @Override
    public void fling(int velocityY) {
        int innerHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        // Assumes a child exists.
        int childHeight = this.getChildAt(0).getHeight();
        this.scroller.fling(this.currentScrollX, this.currentScrollY, 0, velocityY, 0, 0, 0, Math.max(0, childHeight - innerHeight), 0, innerHeight / 2);
        if (this.listener != null) {
            if (this.listener.onFling(this, -1, this.scroller.getFinalY())) {
                super.fling(velocityY);

            }
        } else {
            super.fling(velocityY);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isUserInteraction == false)
            return false;

        boolean isIntercepting = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is the origin for the direction tests on later moves.
                downX = ev.getX();
                downY = ev.getY();
                touchActive = true;
                break;

            // Springs back on lift so any overscroll settles.
            // The touch ends here too, for a lift that a child takes and onTouchEvent never sees.
            case MotionEvent.ACTION_UP:
                touchActive = false;
                scroller.springBack(currentScrollX, currentScrollY, 0, getScrollRange(), 0, 0);
                break;

            case MotionEvent.ACTION_MOVE:
                // Let the parent take the gesture at the edges or when it is mostly horizontal
                if (((downY - ev.getY() < 0) && (getScrollY() == 0)) || ((downY - ev.getY() > 0) && (getScrollY() == getChildAt(0).getHeight() - getHeight())) || (Math.abs(downX - ev.getX()) > Math.abs(downY - ev.getY()))) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    isIntercepting = false;
                }
                break;
        }

        // An active touch that this view still claims bars the parent from intercepting the rest
        // of the gesture.
        if (touchActive && isIntercepting)
            getParent().requestDisallowInterceptTouchEvent(true);

        // True only when this view claims the gesture and the base class also chooses to
        // intercept.
        return (isIntercepting && super.onInterceptTouchEvent(ev));
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        currentScrollX = scrollX;
        currentScrollY = scrollY;
        // clampedY marks a vertical edge hit, so the private scroller springs back.
        if (clampedY) {
            scroller.springBack(currentScrollX, currentScrollY, 0, getScrollRange(), 0, 0);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) {
            listener.onScrollChanged(this, x, y, oldX, oldY);
        }
        if (lastScrollTime == -1) {
            notifyScrollStart();
            // Posted once per run; later changes only refresh lastScrollTime, which the running
            // checker reads.
            postDelayed(new ScrollIdleChecker(), 100L);
        }
        lastScrollTime = System.currentTimeMillis();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!isScrollingEnabled || !isUserInteraction)
            return false;

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            // Nothing to do here, because the down event was already recorded in
            // onInterceptTouchEvent.
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                touchActive = true;
                break;

            case MotionEvent.ACTION_UP:
                touchActive = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                scroller.springBack(currentScrollX, currentScrollY, 0, getScrollRange(), 0, 0);
                break;
        }

        // A listener that is also a View gets each touch event before the base scroll handling.
        if (listener instanceof View)
            ((View) listener).onTouchEvent(ev);

        return super.onTouchEvent(ev);
    }

    public void requestChildFocus(View child, View focused) {
        // The base class receives the direct child as the focused view instead of the deeper
        // focused descendant.
        super.requestChildFocus(child, child);
    }

    public void setScrollViewListener(PSCScrollViewListener scrollViewListener) {
        this.listener = scrollViewListener;
    }

    // Polls until scrolling has stopped for 100 ms, then reports the end of the scroll
    private class ScrollIdleChecker implements Runnable {
        private ScrollIdleChecker() {
        }

        public void run() {
            long now = System.currentTimeMillis();

            // A held finger or a change within the last 100 ms keeps the run open and polling
            // continues.
            if ((!PSCObservableScrollView.this.touchActive) && (now - PSCObservableScrollView.this.lastScrollTime > 100L)) {
                PSCObservableScrollView.this.lastScrollTime = -1L;
                PSCObservableScrollView.this.notifyScrollEnd();
            } else {
                PSCObservableScrollView.this.postDelayed(this, 100L);
            }
        }
    }
}
