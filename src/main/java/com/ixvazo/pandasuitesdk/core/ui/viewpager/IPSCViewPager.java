/*
 * Operations a pager gives its page fragments: position, current world id, teardown and replay of
 * load events.
 */
package com.ixvazo.pandasuitesdk.core.ui.viewpager;

public interface IPSCViewPager {
    void clear();

    int getCurrentPosition();

    void setCurrentPosition(int position);

    String getCurrentWorldId();

    void dispatchLoadedEvents();
}
