/*
 * Tests whether a value lies between a start and an end inside bounded limits, and treats a very
 * wide span as one that wraps past the limits.
 */
package com.ixvazo.pandasuitesdk.core.utils;

public class PSCNumberUtil {

	/**
	 * change is true when the span exceeds 85% of the limit range, end is not -1 and multiplier is
	 * non-zero. The value must then lie outside the span, in (max, maxLimit] or [minLimit, min];
	 * with limits 0..100, start 5 and end 95, the values 97 and 3 are in range and 50 is not.
	 * Otherwise the range is (min, max] when end <= start and [min, max) when end > start. An end
	 * of -1 means an exact match on start.
	 */
	public static boolean isValueInRange(long value, long start, long end, long minLimit, long maxLimit, int multiplier) {
		final long min = Math.min(end, start);
		final long max = Math.max(end, start);
		final boolean change = Math.abs(end - start) > 0.85 * (maxLimit - minLimit) && end != -1 && multiplier != 0;
		if (end == -1)
			return value == start;
		else if (change && ((value > max && value <= maxLimit) || (value >= minLimit && value <= min))
				|| !change && ((end <= start && value > min && value <= max) || (end > start && value >= min && value < max))) {
			return true;
		}

		return false;
	}

	/**
	 * Follows the same rules as the long overload, except that end -1 only turns off the wrap
	 * case; there is no exact-match shortcut.
	 */
	public static boolean isValueInRange(float value, float start, float end, float minLimit, float maxLimit, int multiplier) {
		final float min = Math.min(end, start);
		final float max = Math.max(end, start);
		final boolean change = Math.abs(end - start) > 0.85 * (maxLimit - minLimit) && end != -1 && multiplier != 0;
		if (change && ((value > max && value <= maxLimit) || (value >= minLimit && value <= min))
				|| !change && ((end <= start && value > min && value <= max) || (end > start && value >= min && value < max))) {
			return true;
		}

		return false;
	}

}
