/*
 * Video view that tells an optional listener about start and pause calls. Each callback fires
 * after the base call returns. With no listener set, start and pause behave exactly as in the base
 * class.
 */
package com.ixvazo.pandasuitesdk.core.ui.vendor.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;

import com.malmstein.fenster.view.FensterVideoView;

public class PSCPandaVideoView
  extends FensterVideoView
{
  private OnControlsListener controlsListener = null;
  
  public PSCPandaVideoView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public void pause()
  {
    super.pause();
    if (this.controlsListener != null) {
      this.controlsListener.onPause();
    }
  }
  
  public void setOnControlsListener(OnControlsListener listener)
  {
    this.controlsListener = listener;
  }
  
  public void start()
  {
    super.start();
    if (this.controlsListener != null) {
      this.controlsListener.onStart();
    }
  }
  
  /**
   * Only explicit start and pause calls on this view fire these callbacks.
   */
  public interface OnControlsListener
  {
    void onPause();
    
    void onStart();
  }
}
