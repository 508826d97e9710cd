/*
 * A map view whose touch handling can be switched off through a public flag. While it is on, the
 * map stops its parents from intercepting touches and also passes every touch through a gesture
 * detector, so that single taps are handed to PSCPropagatorUtil together with the parent.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.mapview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.ixvazo.pandasuitesdk.core.utils.PSCPropagatorUtil;
import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBase;
import com.mapbox.mapboxsdk.views.MapView;

public class PSCMapView extends MapView implements GestureDetector.OnGestureListener {

	/**
	 * When false, onInterceptTouchEvent and onTouchEvent both return false at once, so the map
	 * neither handles touches nor claims them.
	 */
	public boolean isUserInteraction = true;

	protected GestureDetectorCompat mDetector;

	/**
	 * Every constructor creates mDetector because onTouchEvent uses it without a null check.
	 */
	public PSCMapView(final Context context, AttributeSet attrs) {
		super(context,attrs);
		mDetector = new GestureDetectorCompat(context,this);
	}

	public PSCMapView(Context context) {
		super(context);
		mDetector = new GestureDetectorCompat(context,this);
	}

	protected PSCMapView(Context context, int tileSizePixels,
			MapTileLayerBase aTileProvider) {
		super(context, tileSizePixels, aTileProvider);
		mDetector = new GestureDetectorCompat(context,this);
	}

	protected PSCMapView(Context context, int tileSizePixels,
			MapTileLayerBase aTileProvider, Handler tileRequestCompleteHandler,
			AttributeSet attrs) {
		super(context, tileSizePixels, aTileProvider, tileRequestCompleteHandler, attrs);
		mDetector = new GestureDetectorCompat(context,this);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isUserInteraction) return false;
		// Asking the parent not to intercept keeps a scrolling ancestor from taking over a pan or
		// pinch that the map has already seen.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Taps that mDetector recognises are forwarded with the parent, and the result of that
		// call is returned.
		return PSCPropagatorUtil.onSingleTapUp(event, getParent());
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isUserInteraction) return false;
		// Feeding the detector lets onSingleTapUp fire for taps; its return value is ignored.
		mDetector.onTouchEvent(event);
		getParent().requestDisallowInterceptTouchEvent(true);
		super.onTouchEvent(event);
		// Returning true whatever the map returned keeps this view receiving the rest of the
		// gesture.
		return true;
	}

}
