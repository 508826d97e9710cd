/*
 * Callbacks from the observable scroll views. onFling returns whether the real fling runs, and the
 * axis a view does not scroll arrives as -1.
 */
package com.ixvazo.pandasuitesdk.core.ui.vendor.observablescrollview;

import android.widget.FrameLayout;

public interface PSCScrollViewListener
{
  boolean onFling(FrameLayout view, int finalX, int finalY);
  
  void onScrollChanged(FrameLayout view, int x, int y, int oldX, int oldY);
  
  void onScrollEnd(FrameLayout view);
  
  void onScrollStart(FrameLayout view, boolean touchActive);
}
