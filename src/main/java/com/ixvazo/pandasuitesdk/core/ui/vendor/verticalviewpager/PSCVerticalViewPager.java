package com.ixvazo.pandasuitesdk.core.ui.vendor.verticalviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager whose pages follow one another from top to bottom: touches reach the pager with their
 * axes swapped, and each page is moved from its horizontal place to the vertical one.
 */
public class PSCVerticalViewPager extends ViewPager {

    public PSCVerticalViewPager(Context context) {
        this(context, null);
    }

    public PSCVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // true asks ViewPager to draw pages in reverse order.
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // This cancels ViewPager's horizontal offset of width * position.
                page.setTranslationX(page.getWidth() * -position);
                // A page one place on (position 1) sits one height below.
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    /**
     * Swaps the event's axes, scaled to the pager's size, so a vertical drag reads as horizontal.
     */
    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // Before layout the size is 0, and the event is left alone to avoid dividing by zero.
        if (width > 0 && height > 0) {
            // On a 400x800 pager, (100, 400) becomes (200, 200).
            event.setLocation(event.getY() / height * width, event.getX() / width * height);
        }
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // Swapping twice restores the original coordinates, so the caller gets the event back as
        // it arrived.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }
}
