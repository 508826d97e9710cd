/*
 * Horizontal scroll view that reports scroll start, each change, flings and scroll end to one
 * PSCScrollViewListener, and decides whether it or its parent gets drag gestures. The first change
 * after idle reports a start and posts a ScrollIdleChecker. The checker polls every 100 ms and
 * reports the end once no touch is active and no change came for over 100 ms. A private
 * OverScroller tracks the position from onOverScrolled, predicts where a fling stops and springs
 * back at the edges. touchActive is written by both touch methods and read by the checker.
 */
package com.ixvazo.pandasuitesdk.core.ui.vendor.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

public class PSCObservableHorizontalScrollView
extends HorizontalScrollView
{
  /**
   * isUserInteraction off lets every touch pass through; isScrollingEnabled off only stops this
   * view's own drag handling.
   */
  public boolean isScrollingEnabled = true;
  public boolean isUserInteraction = true;
  private PSCScrollViewListener listener = null;
  /**
   * -1 means idle; any other value is the time of the last scroll change in milliseconds.
   */
  private long lastScrollTime = -1L;
  private OverScroller scroller = null;
  private int currentScrollX = 0;
  private int currentScrollY = 0;
  private float downX = 0.0F;
  private float downY = 0.0F;
  private boolean touchActive;
  
  public PSCObservableHorizontalScrollView(Context context)
  {
    super(context);
    this.scroller = new OverScroller(getContext());
  }
  
  public PSCObservableHorizontalScrollView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.scroller = new OverScroller(getContext());
  }
  
  public PSCObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    this.scroller = new OverScroller(getContext());
  }
  
  /**
   * Child width minus inner width, never below 0; with no child it is 0. Example: child 1200, view
   * 400 with 20 padding on each side gives 1200 - 360 = 840.
   */
  private int getScrollRange()
  {
    int range = 0;
    if (getChildCount() > 0) {
      range = Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }
    return range;
  }
  
  private void notifyScrollEnd()
  {
    this.scroller.springBack(this.currentScrollX, this.currentScrollY, 0, getScrollRange(), 0, 0);
    if (this.listener != null) {
      this.listener.onScrollEnd(this);
    }
  }
  
  private void notifyScrollStart()
  {
    if (this.listener != null) {
      this.listener.onScrollStart(this, this.touchActive);
    }
  }
  
  /**
   * Runs the private scroller with the same velocity only to learn where the fling would stop,
   * allowing overscroll of half the inner width. Example: inner 400 and child 1000 give a max X of
   * 600 and 200 of overscroll. The listener sees that final X, with -1 for Y. If it returns false,
   * the real fling is skipped.
   */
  public void fling(int velocityX)
  {
    int innerWidth = getWidth() - getPaddingRight() - getPaddingLeft();
    // Expects one child to be present.
    int childWidth = getChildAt(0).getWidth();
    this.scroller.fling(this.currentScrollX, this.currentScrollY, velocityX, 0, 0, Math.max(0, childWidth - innerWidth), 0, 0, innerWidth / 2, 0);
    if (this.listener != null)
    {
      if (this.listener.onFling(this, this.scroller.getFinalX(), -1)) {
        super.fling(velocityX);
      }
    }
    else {
      super.fling(velocityX);
    }
  }
  
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    if (!this.isUserInteraction) {
      return false;
    }
    boolean isIntercepting = true;
    switch (ev.getAction())
    {
    case MotionEvent.ACTION_DOWN: 
      // The down point is the origin for the direction tests on later moves.
      this.downX = ev.getX();
      this.downY = ev.getY();
      this.touchActive = true;
      break;
    case MotionEvent.ACTION_UP: 
      // The touch ends here too, for a lift that a child takes and onTouchEvent never sees.
      this.touchActive = false;
      this.scroller.springBack(this.currentScrollX, this.currentScrollY, 0, getScrollRange(), 0, 0);
      break;
    case MotionEvent.ACTION_MOVE: 
      // Let the parent take the gesture at the edges or when it is mostly vertical
      if (((this.downX - ev.getX() < 0.0F) && (getScrollX() == 0)) || ((this.downX - ev.getX() > 0.0F) && (getScrollX() == getChildAt(0).getWidth() - getWidth())) || (Math.abs(this.downX - ev.getX()) < Math.abs(this.downY - ev.getY())))
      {
        getParent().requestDisallowInterceptTouchEvent(false);
        isIntercepting = false;
      }
      break;
    }
    // While a touch is active and this view still claims it, the parent is barred from stealing
    // the gesture.
    if ((this.touchActive) && (isIntercepting)) {
      getParent().requestDisallowInterceptTouchEvent(true);
    }
    // Intercepts only if this view claims the gesture and the base class also wants it.
    return (isIntercepting) && (super.onInterceptTouchEvent(ev));
  }
  
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
  {
    this.currentScrollX = scrollX;
    this.currentScrollY = scrollY;
    // clampedX means the scroll hit an edge, so the private scroller is sprung back into the valid
    // range.
    if (clampedX) {
      this.scroller.springBack(this.currentScrollX, this.currentScrollY, 0, getScrollRange(), 0, 0);
    }
    super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
  }
  
  protected void onScrollChanged(int x, int y, int oldX, int oldY)
  {
    super.onScrollChanged(x, y, oldX, oldY);
    if (this.listener != null) {
      this.listener.onScrollChanged(this, x, y, oldX, oldY);
    }
    if (this.lastScrollTime == -1L)
    {
      notifyScrollStart();
      // Only one checker is posted per scroll run, because lastScrollTime stays non-negative until
      // the checker resets it.
      postDelayed(new ScrollIdleChecker(), 100L);
    }
    this.lastScrollTime = System.currentTimeMillis();
  }
  
  public boolean onTouchEvent(MotionEvent ev)
  {
    if ((!this.isScrollingEnabled) || (!this.isUserInteraction)) {
      return false;
    }
    // Masking drops the pointer index, so multi-touch actions still match these cases.
    switch (ev.getAction() & MotionEvent.ACTION_MASK)
    {
    case MotionEvent.ACTION_UP: 
      this.touchActive = false;
      break;
    case MotionEvent.ACTION_MOVE: 
      this.touchActive = true;
      break;
    case MotionEvent.ACTION_CANCEL: 
      this.touchActive = false;
      this.scroller.springBack(this.currentScrollX, this.currentScrollY, 0, getScrollRange(), 0, 0);
      break;
    }
    // A listener that is also a View receives the same touch event before the base scroll
    // handling.
    if ((this.listener instanceof View)) {
      ((View)this.listener).onTouchEvent(ev);
    }
    return super.onTouchEvent(ev);
  }
  
  public void requestChildFocus(View child, View focused)
  {
    // The direct child is passed in place of the focused descendant to the base class.
    super.requestChildFocus(child, child);
  }
  
  public void setScrollViewListener(PSCScrollViewListener scrollViewListener)
  {
    this.listener = scrollViewListener;
  }
  
  // Polls until scrolling has stopped for 100 ms, then reports the end of the scroll
  private class ScrollIdleChecker
  implements Runnable
  {
    private ScrollIdleChecker() {}
    
    public void run()
    {
      long now = System.currentTimeMillis();
      // Both conditions are needed: a finger held still keeps the scroll open, and any change
      // within the last 100 ms delays the end.
      if ((!PSCObservableHorizontalScrollView.this.touchActive) && (now - PSCObservableHorizontalScrollView.this.lastScrollTime > 100L))
      {
        PSCObservableHorizontalScrollView.this.lastScrollTime = -1L;
        PSCObservableHorizontalScrollView.this.notifyScrollEnd();
        return;
      }
      PSCObservableHorizontalScrollView.this.postDelayed(this, 100L);
    }
  }
}
