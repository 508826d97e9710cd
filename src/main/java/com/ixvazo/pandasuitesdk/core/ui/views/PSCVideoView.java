package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvazo.pandasuitesdk.core.ui.activity.video.PSCVideoViewActivity;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;

import org.jdeferred.Promise;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Video player component: plays the project's video ("videoUrl": {"data": url}) in place through
 * the project's video view. Volume (0 to 1) and rate stay within the limits the core gives;
 * positions are in seconds.
 */
public class PSCVideoView extends PSCUnitView implements MediaPlayer.OnPreparedListener {
    private PSCPandaVideoView videoView = null;
    private MediaPlayer mediaPlayer = null;
    private String source = null;
    protected float mVolume = 1;
    protected float mMaxVolume = 1;
    protected float mMinVolume = 0;
    protected float mRate = 1;
    protected float mMaxRate = 2;
    protected float mMinRate = 0;
    private int positionMs = 0;

    public PSCVideoView(Context context) {
        super(context);
    }

    @Override
    public Promise initializePoolObject(IPSCManager manager, String proxyId, HashMap data) {
        super.initializePoolObject(manager, proxyId, data);
        LinkedHashMap url = data == null ? null : (LinkedHashMap) data.get("videoUrl");
        if (url != null && url.get("data") != null) {
            source = PSCAssetsUtil.getFilePath((String) url.get("data"));
        }
        return null;
    }

    @Override
    protected void constructChildren() {
        super.constructChildren();
        if (videoView == null && source != null) {
            videoView = new PSCPandaVideoView(getContext(), null);
            videoView.setOnPreparedListener(this);
            addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoView.setVideo(source);
        }
    }

    @Override
    public void dealloc() {
        if (videoView != null) {
            videoView.stopPlayback();
            removeView(videoView);
            videoView = null;
            mediaPlayer = null;
        }
        super.dealloc();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mediaPlayer = player;
        setVolume(mVolume);
        setRate(mRate);
        if (positionMs > 0) {
            videoView.seekTo(positionMs);
        }
    }

    public void play() {
        if (videoView != null) {
            videoView.start();
        }
    }

    public void pause() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Stops at the start; reachEnd tells that the video ended by itself.
     */
    public void stop(Boolean reachEnd) {
        pause();
        setPosition(0);
        if (manager != null) {
            manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_STOPED')");
        }
    }

    public void togglePlayPause() {
        if (videoView != null && videoView.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void rewind(Number seconds) {
        setPosition(Math.max(0, getPosition() - seconds.floatValue()));
    }

    public void forward(Number seconds) {
        setPosition(getPosition() + seconds.floatValue());
    }

    /**
     * Shows the video over the whole screen in the video activity.
     */
    public void toggleFullscreen() {
        Activity activity = PSCActivityUtil.getProjectFolderActivity();
        if (activity != null && source != null && PSCVideoViewActivity.getInstance() == null) {
            pause();
            Intent intent = new Intent(activity, PSCVideoViewActivity.class);
            intent.putExtra(PSCVideoViewActivity.EXTRA_PATH, source);
            activity.startActivity(intent);
        }
    }

    public float getPosition() {
        return (videoView != null && mediaPlayer != null ? videoView.getCurrentPosition() : positionMs) / 1000f;
    }

    public void setPosition(Number seconds) {
        positionMs = Math.round(seconds.floatValue() * 1000);
        if (videoView != null && mediaPlayer != null) {
            videoView.seekTo(positionMs);
        }
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(Number volume) {
        mVolume = Math.max(mMinVolume, Math.min(mMaxVolume, volume.floatValue()));
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(mVolume, mVolume);
        }
    }

    public void setMaxVolume(Number value) {
        mMaxVolume = value.floatValue();
    }

    public void setMinVolume(Number value) {
        mMinVolume = value.floatValue();
    }

    public float getRate() {
        return mRate;
    }

    public void setRate(Number rate) {
        mRate = Math.max(mMinRate, Math.min(mMaxRate, rate.floatValue()));
        // a rate at or below 0.01 is kept but not given to the player, which cannot play so slowly
        if (mediaPlayer != null && mRate > 0.01) {
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                params.setSpeed(mRate);
                mediaPlayer.setPlaybackParams(params);
            } catch (Exception e) {
                // the player keeps its speed where changing it is not supported
            }
        }
    }

    public void setMaxRate(Number value) {
        mMaxRate = value.floatValue();
    }

    public void setMinRate(Number value) {
        mMinRate = value.floatValue();
    }

    public PSCAnimatorEntry animateVolume(final Number volume) {
        final float start = mVolume;
        final float end = volume.floatValue();
        PSCAnimatorEntry entry = new PSCAnimatorEntry(this, "animateVolume");
        entry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(ValueAnimator animator) {
                setVolume(start + animator.getAnimatedFraction() * (end - start));
                return false;
            }
        });
        return entry;
    }

    public PSCAnimatorEntry animateRate(final Number rate) {
        final float start = mRate;
        final float end = rate.floatValue();
        PSCAnimatorEntry entry = new PSCAnimatorEntry(this, "animateRate");
        entry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(ValueAnimator animator) {
                setRate(start + animator.getAnimatedFraction() * (end - start));
                return false;
            }
        });
        return entry;
    }
}
