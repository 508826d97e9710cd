/*
 * Passes gesture callbacks up the view hierarchy. Each method walks parents from the given one,
 * skips anything that is not a PSCUnitView, and stops at the first PSCUnitView whose handler
 * returns true.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.view.MotionEvent;
import android.view.ViewParent;

import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;

public class PSCPropagatorUtil {
	
	/**
	 * Each method returns false whether or not an ancestor handled the event, so the result never
	 * shows that the event was consumed. Ancestors above the view that handled it are not asked.
	 */
	public static boolean onDoubleTap(MotionEvent e, ViewParent parent) {
		while (parent != null) {
			if (parent instanceof PSCUnitView && ((PSCUnitView)parent).onDoubleTap(e)) {
				break;
			}
			parent = parent.getParent();
		}
		return false;
	}

	public static boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, ViewParent parent) {
		while (parent != null) {
			if (parent instanceof PSCUnitView && ((PSCUnitView)parent).onFling(e1, e2, velocityX, velocityY)) {
				break;
			}
			parent = parent.getParent();
		}
		return false;
	}
	
	public static boolean onSingleTapConfirmed(MotionEvent e, ViewParent parent) {
		while (parent != null) {
			if (parent instanceof PSCUnitView && ((PSCUnitView)parent).onSingleTapConfirmed(e)) {
				break;
			}
			parent = parent.getParent();
		}
		return false;
	}
	
	public static boolean onSingleTapUp(MotionEvent e, ViewParent parent) {
		while (parent != null) {
			if (parent instanceof PSCUnitView && ((PSCUnitView)parent).onSingleTapUp(e)) {
				break;
			}
			parent = parent.getParent();
		}
		return false;
	}

}
