package com.ixvazo.pandasuitesdk.core.ui.vendor.verticalviewpager;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Adapter of the pages of a PSCVerticalViewPager.
 */
public abstract class PSCPagerAdapter extends PagerAdapter {
}
