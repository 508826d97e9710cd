/*
 * Remaps a sensor rotation matrix so its axes follow the current display rotation, given as a
 * Surface.ROTATION_* value, and writes the result into outMatrix.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.hardware.SensorManager;
import android.view.Surface;

public class PSCMotionUtil {
	
	/**
	 * Each case swaps or negates the X and Y axes for one screen rotation; any other rotation
	 * value leaves outMatrix unchanged.
	 */
	public static void normalizeMatrix(int rotation, float[] inMatrix, float[] outMatrix) {
		switch (rotation) {
		case Surface.ROTATION_0:
			SensorManager.remapCoordinateSystem(inMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outMatrix);
			break;
		case Surface.ROTATION_90:
			SensorManager.remapCoordinateSystem(inMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, outMatrix);
			break;
		case Surface.ROTATION_180:
			SensorManager.remapCoordinateSystem(inMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, outMatrix);
			break;
		case Surface.ROTATION_270:
			SensorManager.remapCoordinateSystem(inMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, outMatrix);
			break;
		}
	}
	
}
