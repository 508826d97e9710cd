/*
 * Computes the overlapping area of two rectangles.
 */
package com.ixvazo.pandasuitesdk.core.utils;

import android.graphics.Rect;

public class PSCRectUtil {

	/**
	 * Rects that only touch give a zero-width or zero-height rect on the shared edge, e.g.
	 * (0,0,10,10) and (10,0,20,10) give (10,0,10,10); disjoint rects give (0,0,0,0).
	 */
	public static Rect intersection(Rect rect1, Rect rect2) {

		int minX = Math.max(rect1.left, rect2.left);
		int maxX = Math.min(rect1.left + rect1.width(), rect2.left +
				rect2.width());

		if (minX <= maxX) {

			int minY = Math.max(rect1.top, rect2.top);
			int maxY = Math.min(rect1.top + rect1.height(), rect2.top +
					rect2.height());

			if (minY <= maxY) {
				return new Rect(minX, minY, maxX, maxY);
			}
		}

		return new Rect(0, 0, 0, 0);
	}

}
