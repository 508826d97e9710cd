/*
 * Turns microphone blow reports into a running time total that wraps at the configured duration.
 * The total is sent as a 0–100 "time" sync value and passed with its previous value to marker
 * dispatch. Reports are dropped while muted, and silence reports are also dropped when velocity is
 * off.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.sensor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCBlowReceptor;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCNumberUtil;

public class PSCBlowSensorView extends PSCSensorView implements IPSCBlowReceptor {

  /**
   * Wrap length in milliseconds; setDuration takes seconds, so 1.5 becomes 1500.
   */
  protected long mDuration = 2000;
  protected boolean mIsVelocity = true;
  private long accumulated  = 0;

  public PSCBlowSensorView(Context context) {
    super(context);
  }

  @Override
  public  boolean isSupported() {
    return PSCActivityUtil.getGlobalContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
  }

  @Override
  protected boolean isValueInRange(long value, long past, long next) {
    // Range checks run over 0 to mDuration, the span the accumulated total stays within.
    return PSCNumberUtil.isValueInRange(value, past, next, 0, mDuration, -1);
  }

  // **********************************************************************************************************
  // Getters & Setters : Sensor
  // **********************************************************************************************************
  public void setDuration(Number duration) { mDuration = (long) (1000*duration.floatValue()); }
  public void setIsVelocity(Boolean isVelocity) {
    mIsVelocity = isVelocity;
  }

  // **********************************************************************************************************
  // IPSCBlowReceptor implementation
  // **********************************************************************************************************
  @Override
  public void onDeviceBlowed(long duration, boolean silence) {
    // Exit if muted
    if (mMuted) return;
    // HACK TO LOW VELOCITY DETECTION
    if (silence==true && mIsVelocity==false) {
      // With velocity off, reports flagged as silence leave the total untouched.
      return;
    }
    // Dispatch sync data
    long lastAccumulated = this.accumulated;
    accumulated += duration;
    // The total wraps at mDuration: 1800 + 500 with 2000 gives 300. A zero duration never wraps.
    if (mDuration != 0) accumulated %= mDuration;
    sendSynchronizationStatus(false, false);
    // Dispatch markers
    dispatchMarkers(this.accumulated, lastAccumulated, false);
  }

  @Override
  public boolean sendSynchronizationStatus(boolean animate, boolean send) {
    if (mDuration!=0) {
      // The division is done on longs, so the result is a whole number: 300 ms of 2000 gives
      // 30000/2000 = 15. With a zero duration it returns false instead of dividing.
      float pc = (float)((100*accumulated)/mDuration);
      pc = Math.min(Math.max(0.0f, pc), 100.0f);
      return getSyncable().dispatchSynchro("time", pc, animate, send);
    }else{
      return false;
    }
  }
}
