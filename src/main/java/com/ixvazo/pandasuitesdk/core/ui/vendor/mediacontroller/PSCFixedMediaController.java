/*
 * Keeps the platform media controller inside the anchor's own layout instead of a separate window,
 * and fades it in and out. setAnchorView takes the FrameLayout that holds this controller,
 * detaches it from its LinearLayout host and adds it to the anchor's parent at full width, pinned
 * to the bottom. It also puts a touch listener on that parent so taps toggle the controller. show
 * and hide run the base behavior, then animate alpha, and fadeListener turns alpha 0 into GONE.
 * setAnchorView must run with a non-null view before show or hide, because both use
 * controllerLayout.
 */
package com.ixvazo.pandasuitesdk.core.ui.vendor.mediacontroller;

import android.animation.Animator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;

public class PSCFixedMediaController
  extends MediaController
{
  private View anchorView = null;
  private FrameLayout controllerLayout = null;
  /**
   * Turns the fades into visibility changes. A fade that ends at alpha 0 leaves the layout GONE,
   * so it takes no space or touches. A fade that starts from alpha 0 is a fade-in, so the layout
   * is made VISIBLE before it can be seen.
   */
  private final Animator.AnimatorListener fadeListener = new Animator.AnimatorListener()
  {
    public void onAnimationCancel(Animator animator) {}
    
    public void onAnimationEnd(Animator animator)
    {
      if (PSCFixedMediaController.this.controllerLayout.getAlpha() == 0.0F) {
        PSCFixedMediaController.this.controllerLayout.setVisibility(View.GONE);
      }
    }
    
    public void onAnimationRepeat(Animator animator) {}
    
    public void onAnimationStart(Animator animator)
    {
      if (PSCFixedMediaController.this.controllerLayout.getAlpha() == 0.0F) {
        PSCFixedMediaController.this.controllerLayout.setVisibility(View.VISIBLE);
      }
    }
  };
  /**
   * Consumes every event that reaches the anchor's parent, so children under it and its own parent
   * never see the gesture.
   */
  private final View.OnTouchListener touchListener = new View.OnTouchListener()
  {
    public boolean onTouch(View view, MotionEvent event)
    {
      switch (event.getAction())
      {
      case MotionEvent.ACTION_DOWN: 
        // Tapping toggles the controller
        if (PSCFixedMediaController.this.isShowing())
        {
          PSCFixedMediaController.this.hide();
          return true;
        }
        // A down event while hidden shows the controls for 3000 ms before they hide again.
        PSCFixedMediaController.this.show(3000);
        return true;
      case MotionEvent.ACTION_CANCEL: 
        // A cancelled gesture hides the controls rather than leaving them up.
        PSCFixedMediaController.this.hide();
        return true;
      default: 
        return true;
      }
    }
  };
  
  public PSCFixedMediaController(Context context)
  {
    super(context);
  }
  
  /**
   * The alpha fade runs after the base hide, and fadeListener sets GONE once it reaches 0.
   */
  public void hide()
  {
    super.hide();
    this.controllerLayout.animate().setListener(this.fadeListener).alpha(0.0F).start();
  }
  
  public void setAnchorView(View view)
  {
    // On a rebind, the layout is taken out of the previous anchor's parent and that parent's touch
    // listener is cleared. This stops taps there from toggling a controller that is no longer
    // shown.
    if (this.anchorView != null)
    {
      ViewGroup parent = (ViewGroup)this.controllerLayout.getParent();
      parent.removeView(this.controllerLayout);
      parent.setOnTouchListener(null);
    }
    this.anchorView = view;
    if (view != null)
    {
      // The controller's own parent, cast to FrameLayout, is the view that gets moved and animated
      // from here on.
      this.controllerLayout = ((FrameLayout)getParent());
      // Full width, its own height, pinned to the bottom.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.BOTTOM;
      ViewGroup parent = (ViewGroup)this.anchorView.getParent();
      parent.setOnTouchListener(this.touchListener);
      // Move the controller from its own window into the anchor's parent; on a rebind the layout
      // was already detached above and has no parent.
      if (this.controllerLayout.getParent() != null) {
        ((LinearLayout)this.controllerLayout.getParent()).removeView(this.controllerLayout);
      }
      // Starts transparent, unless the controller is already showing during a rebind, in which
      // case it stays fully visible.
      this.controllerLayout.setAlpha(0.0F);
      if (isShowing()) {
        this.controllerLayout.setAlpha(1.0F);
      }
      parent.addView(this.controllerLayout, params);
    }
    super.setAnchorView(view);
  }
  
  public void setMediaPlayer(MediaController.MediaPlayerControl playerControl)
  {
    super.setMediaPlayer(playerControl);
  }
  
  /**
   * The base show runs first; the fade to 1 then uses the listener, which restores visibility when
   * the fade starts from alpha 0.
   */
  public void show(int timeout)
  {
    super.show(timeout);
    this.controllerLayout.animate().alpha(1.0F).start();
  }
}
