/*
 * Maps time to frame indices and draws each frame of a numbered image sequence with an OpenGL
 * view. initializePoolObject reads frame count, file path, composition name and aspect ratio from
 * "resourceData". Playback, seeking and synchronisation all funnel into renderFrame, which runs on
 * the main thread. renderFrame creates the GL view lazily from the transform size and dispatches
 * frame markers. It then updates mCurrentFrame, reports sync status and asks the GL view to render
 * the frame's file (.pkm when OpenGL ES 3 is supported, .png otherwise).
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.opengl.IPSCOpenGLView;
import com.ixvazo.pandasuitesdk.core.ui.views.opengl.PSCOpenGLES2View;
import com.ixvazo.pandasuitesdk.core.ui.views.opengl.PSCOpenGLES3View;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.jdeferred.Promise;

/**
 * Plays an image sequence frame by frame through an OpenGL view.
 */
public class PSCSequenceView extends PSCTimeManagmentView {

  /**
   * Zero-based frame index, 0 to frameCount - 1.
   */
  protected int mCurrentFrame;
  private IPSCOpenGLView glView = null;
  private int frameCount = 0;
  private String resourcePath = null;
  private String compositionName = null;
  /**
   * Image height over width; -1 means unknown, and the GL view then fills this view.
   */
  private float aspectRatio = 1.0f;

  public PSCSequenceView(Context context) {
    super(context);
    setBackgroundColor(Color.TRANSPARENT);
  }

  /* ACTION FOR PSC OBJECT METHODS */
  @Override
  public void alloc() {
    super.alloc();

    // alloc and load each render only when the other state is already reached, so the first frame
    // appears after both have happened.
    if (isLoaded()) {
      renderFrame(mCurrentFrame, -1, false);
    }
  }

  @Override
  public void dealloc() {
    super.dealloc();
    removeGlView();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Returning false passes touches neither to children nor to this view.
    if (getUserInteraction() == false) {
      return false;
    }

    return super.dispatchTouchEvent(ev);
  }

  public int getFrame() {
    return mCurrentFrame;
  }
  public void setResourceData(HashMap data) {

  }

  @Override
  public void forward(Number position) {
    // Converts a frame count to time, e.g. mDuration 2000 and 50 frames give 40 ms per frame, so
    // position 25 becomes 1.0 after dividing by 1000.
    super.forward(position.intValue() * ((float)mDuration / frameCount) / 1000);
  }

  @Override
  public long getCurrentTime() {
    long currentTime = super.getCurrentTime();
    // Falls back to the time of the current frame, e.g. frame 24 of 50 over 2000 ms gives
    // 24*2000/49 = 979.
    return currentTime == 0 ? mCurrentFrame * mDuration / (frameCount - 1) : currentTime;
  }

  @Override
  public Promise initializePoolObject(final IPSCManager manager, final String id, final HashMap data) {

    // SEARCH RESOURCE DATA OBJECT
    Object resourceData = data.get("resourceData");
    // IF EXIST...
    if (resourceData instanceof HashMap) {
      // SET LOCAL VAR
      HashMap resourceDataProps = (HashMap) resourceData;
      // Expects urls.metadata with "size" and "composition" and urls.data with the resource path.
      HashMap metadata = (HashMap)((HashMap)resourceDataProps.get("urls")).get("metadata");
      Object multi = resourceDataProps.get("multi");
      resourcePath = (String)((HashMap)resourceDataProps.get("urls")).get("data");
      frameCount = ((Number)metadata.get("size")).intValue();
      compositionName = (String) metadata.get("composition");

      // With a "multi" list the first entry's image size is used; otherwise a zero width or height
      // marks the ratio unknown.
      if (multi instanceof ArrayList) {
        float width = ((Number)((HashMap)((ArrayList) resourceDataProps.get("multi")).get(0)).get("ImageWidth")).floatValue();
        float height = ((Number)((HashMap)((ArrayList) resourceDataProps.get("multi")).get(0)).get("ImageHeight")).floatValue();
        aspectRatio = height / width;
      } else {
        float width = ((Number)(resourceDataProps.get("ImageWidth"))).floatValue();
        float height = ((Number)(resourceDataProps.get("ImageHeight"))).floatValue();
        if (width != 0 && height != 0) {
          aspectRatio = height / width;
        } else {
          aspectRatio = -1;
        }

      }
    }

    // CALL SUPER METHOD & RETURN VALUE

    return super.initializePoolObject(manager, id, data);
  }

  /* GENERIC ACCESSOR METHODS / HOOKS */
  @Override
  protected void dispatchTimeMarkers(long previousMillisec, long currentMillisec, boolean snapped) {
    // markers are frames here, dispatched as each frame is rendered
  }

  @Override
  protected boolean isValueInRange(long value, long min, long max) {
    // Bounds are the frame range 0 to frameCount - 1, taking the repeat count into account.
    return PSCNumberUtil.isValueInRange(value, min, max, 0, frameCount - 1, mRepeatCount);
  }

  @Override
  public void load() {
    if (isAllocated()) {
      renderFrame(mCurrentFrame, -1, false);
    }

    super.load();
  }

  /* NOTIFICATION METHODS */
  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // The animated fraction maps to a frame, e.g. 0.5 with 50 frames rounds 24.5 to 25; unchanged
    // frames are not re-rendered.
    int toFrame = Math.round(((Number)animation.getAnimatedValue()).floatValue() * (frameCount - 1));

    if (toFrame != mCurrentFrame) {
      renderFrame(toFrame, mCurrentFrame, false);
    }

    super.onAnimationUpdate(animation);
  }

  @Override
  public void rewind(Number position) {
    super.rewind(position.intValue() * ((float)mDuration / frameCount) / 1000);
  }

  @Override
  public boolean sendSynchronizationStatus(boolean notify, boolean forceResync) {
    // With an endless loop (-1), the percent covers a single pass.
    return getSyncable().dispatchSynchro("frames", (mRepeatCount == -1) ? (float) (100 * this.getCurrentTime()) / mDuration :
        (float) (100 * (this.getCurrentTime() + mCurrentRepeatCount * mDuration))  / (mDuration + mRepeatCount * mDuration), notify, forceResync);
  }

  /* HELPER METHODS */
  public void setAutoStart(Object newAutoStart) {
    if (newAutoStart instanceof Number) {
      // Accepts 1 or a Boolean; any other value leaves autoplay unchanged.
      mIsAutoPlay = ((Number)newAutoStart).intValue() == 1;
    } else if (newAutoStart instanceof Boolean) {
      mIsAutoPlay = (Boolean)newAutoStart;
    }
  }

  @Override
  public void setCurrentTime(long currentTime) {
    super.setCurrentTime(currentTime);

    // While playing, the animation drives frames; when stopped the frame is derived from time,
    // e.g. 1000 ms of 2000 with 50 frames gives round(24.5) = 25.
    if (!getIsPlaying()) {
      int previousFrame = mCurrentFrame;
      mCurrentFrame = (int)Math.round((double)(super.getCurrentTime()*(frameCount-1))/mDuration);
      if (isLoaded()) {
        renderFrame(mCurrentFrame, previousFrame, true);
      }
    }
  }

  public void setFrame(Number frame) {
    // Inverse of the frame mapping used in setCurrentTime.
    setCurrentTime(frame.intValue() * mDuration / (frameCount - 1));
  }

  @Override
  public void synchronize(String source, float percent, boolean isEnable) {
    super.synchronize(source, percent, isEnable);

    percent = Math.max(Math.min(percent, 100), 0);
    if (source.equals("frames")) {
      // Frames span all repeats, e.g. 10 frames, one repeat and 75% give 75*19/100 = 14.25, modulo
      // 10 = frame 4; an endless loop covers one pass.
      long totalFrame = mRepeatCount != -1 ? (mRepeatCount) * ((long)frameCount) : 0;
      int frameToView = (int) ((percent * (((long)frameCount) + totalFrame - 1) / 100.0f) % ((long)frameCount));
      frameToView = Math.min(Math.max(0, frameToView), frameCount - 1);

      renderFrame(frameToView, mCurrentFrame, true);
    } else if (source.equals("markers")) {
      // The percent selects a marker, and that marker's value is used as the frame to show.
      int markerIndex = Math.round(percent * (mSortedMarkers.size() - 1) / 100.0f);
      markerIndex = Math.min(Math.max(0, markerIndex), mSortedMarkers.size() - 1);

      renderFrame(((Number)mSortedMarkers.get(markerIndex)).intValue(), mCurrentFrame, true);
    }
  }

  private void removeGlView() {
    Runnable removeGL = new Runnable() {
      public void run() {
        if (glView != null) {
          removeView((View) glView);
          glView = null;
        }
      }
    };

    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      removeGL.run();
    } else {
      // From another thread the removal is queued on this view's handler.
      post(removeGL);
    }
  }

  private boolean createGlView() {
    if (glView == null) {
      // Without a transform no GL view is created, and renderFrame returns early.
      LinkedHashMap transform = mTransform;
      if (transform != null) {
        float width = ((Number)transform.get("width")).floatValue();
        float height = ((Number)transform.get("height")).floatValue();

        float viewRatio = 1.0f * height / width;

        // compositionName is used as a format pattern with the frame number as its argument.
        String glType = PSCDeviceUtil.supportOpenGLES3() ? ".pkm" : ".png";
        String filePath = null;
        if (resourcePath != null && compositionName != null) {
          filePath = PSCAssetsUtil.getFilePath(resourcePath) + String.format(Locale.ENGLISH, "/" + compositionName + glType, mCurrentFrame);
        }

        if (PSCDeviceUtil.supportOpenGLES3()) {
          glView = new PSCOpenGLES3View(getContext(), filePath);
        } else {
          glView = new PSCOpenGLES2View(getContext(), filePath);
        }

        int glWidth = -1;
        int glHeight = -1;
        // Letterboxes the image, e.g. a 400x300 view with ratio 0.5 gets height 200 at y 50; the
        // other side stays -1 (MATCH_PARENT).
        if (aspectRatio != -1) {
          if (aspectRatio < viewRatio) {
            glHeight = (int) (width * aspectRatio);
            ((View) glView).setY((height - glHeight) / 2.0f);
          } else {
            glWidth = (int) (height * 1.0f / aspectRatio);
            ((View) glView).setX((width - glWidth) / 2.0f);
          }
        }

        addView((View) glView, new FrameLayout.LayoutParams(glWidth, glHeight));
      }
    }

    return false;
  }

  private void renderFrame(int frame, int previousFrame, boolean seek) {
    Runnable renderAction = new Runnable() {
      public void run() {
        createGlView();

        // Nothing is dispatched or drawn until the resource data and the GL view exist.
        if (resourcePath == null || compositionName == null || glView == null) {
          return;
        }

        // Markers are dispatched with the old and new frame before mCurrentFrame changes.
        dispatchMarkers(frame, previousFrame, seek);

        mCurrentFrame = frame;

        sendSynchronizationStatus(seek, false);

        // Hidden views skip drawing, except an initial render (previousFrame -1) so a frame is
        // ready once shown.
        if (previousFrame != -1 && (mBlinded || getAlpha() == 0)) {
          return;
        }

        String glType = PSCDeviceUtil.supportOpenGLES3() ? ".pkm" : ".png";
        String filePath = PSCAssetsUtil.getFilePath(resourcePath) + String.format(Locale.ENGLISH, "/" + compositionName + glType, frame);
        glView.requestRender(filePath);
      }
    };

    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      renderAction.run();
    } else {
      post(renderAction);
    }
  }
}
