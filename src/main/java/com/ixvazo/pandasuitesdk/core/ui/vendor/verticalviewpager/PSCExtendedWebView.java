/*
 * A WebView that can say whether its content can scroll further up or down, using its own scroll
 * offset, scroll range and visible extent.
 */
package com.ixvazo.pandasuitesdk.core.ui.vendor.verticalviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PSCExtendedWebView extends WebView {

    public PSCExtendedWebView(Context context) {
        super(context);
    }

    public PSCExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Negative direction checks scrolling up, otherwise scrolling down
    public boolean canScrollVertical(int direction) {

        final int offset = computeVerticalScrollOffset();
        // range is the largest offset the content can reach; zero means the content fits the view,
        // so neither direction can scroll.
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range == 0) {
            return false;
        } else {
            if (direction < 0) {
                return offset > 0;
            } else {
                // The minus one counts the last pixel as the bottom: with range 500, an offset of
                // 499 already reports that it cannot scroll down.
                return offset < range - 1;
            }
        }

    }
}
