/*
 * A ViewPager with one page per view folder of a project, each page a fragment that shows that
 * folder's root world view, taken from the project manager. While a drag nears a neighbour page,
 * the listener allocates that page's view. When the pager comes to rest, it frees the previously
 * settled page's view and fires WORLD_UNLOADED for it. It then allocates the current page's view
 * and fires WORLD_LOADED, at once or when the world is created. clear() cuts the listener, adapter
 * and project, after which world lookups return null and the adapter reports no pages.
 */
package com.ixvazo.pandasuitesdk.core.ui.viewpager.horizontalviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.ui.vendor.observablescrollview.PSCObservableHorizontalScrollView;
import com.ixvazo.pandasuitesdk.core.ui.vendor.observablescrollview.PSCObservableScrollView;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.IPSCViewPager;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCGalleryView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCRootWorldView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;

import java.util.ArrayList;
import java.util.HashMap;

public class PSCHorizontalViewPager extends ViewPager implements IPSCViewPager {

    /**
     * Source of the metrics used for world id lookups and of the manager that holds views and runs
     * JavaScript; clear() sets it to null.
     */
    private PSCProject project = null;
    private OnPageChangeListener pageChangeListener = null;
    private FolderPagerAdapter pagerAdapter = null;
    private int currentPosition = 0;
    /**
     * -1 until the first idle, so that first idle has no previous page to free.
     */
    private int lastSettledPosition = -1;
    /**
     * Kept so onPageSelected can tell whether an idle state change is still to come.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * Last page whose view onPageScrolled allocated, so the per-frame callbacks act once per
     * target page.
     */
    private int lastScrolledPosition = -1;

    public PSCHorizontalViewPager(Context context) {
        this(context, null);
    }

    public PSCHorizontalViewPager(Context context, final PSCProject pscProject) {
        super(context);
        setId(PSCUnitView.generateViewId());
        this.project = pscProject;
        setOverScrollMode(OVER_SCROLL_NEVER);
        initPageListener();
        // The context must be an AppCompatActivity, since the adapter needs its support fragment
        // manager.
        this.pagerAdapter = new FolderPagerAdapter(((AppCompatActivity) context).getSupportFragmentManager(), this);
        setAdapter(this.pagerAdapter);
    }

    private void initPageListener() {

        pageChangeListener = new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the left page of the visible pair, so a nonzero offset on
                // the current page means the next page is coming in. With current 2, a drag
                // showing page 3 gives position 2 and offset 0.3, so the target is 3. A drag back
                // toward page 1 gives position 1 and is left as is.
                if (position == currentPosition && positionOffset != 0) {
                    position++;
                }
                if (position == lastScrolledPosition) {
                    return;
                }
                lastScrolledPosition = position;
                // Allocating before the drag ends lets the incoming page draw while it slides in.
                String worldId = getWorldIdAt(lastScrolledPosition);
                IPSCPoolObject poolObject = project.manager.getView(worldId);
                if (poolObject != null && !poolObject.isAllocated()) {
                    poolObject.alloc();
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Fires as soon as a page is selected, before the pager settles and before
                // WORLD_LOADED.
                project.manager.callJavascript("window.core.triggerEvent('" + getWorldIdAt(position) + "', 'WORLD_DISPLAYED')");
                //Run the idle handling right away when the pager is already idle
                if (scrollState == SCROLL_STATE_IDLE) {
                    // If the pager is not idle, the later change to idle does this work instead.
                    onPageScrollStateChanged(scrollState);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;

                if (state == SCROLL_STATE_IDLE) {
                    //Dealloc the last settled view
                    if (lastSettledPosition != -1 && currentPosition != lastSettledPosition) {

                        // Skipped on the first idle, and when the pager settles back on the same
                        // page, such as a drag released without a page change.
                        String oldWorldId = getWorldIdAt(lastSettledPosition);
                        PSCRootWorldView oldRootWorldView = (PSCRootWorldView) project.manager.getView(oldWorldId);

                        //Dealloc if allocated
                        if (oldRootWorldView != null) {
                            if (oldRootWorldView.isAllocated()) {
                                oldRootWorldView.dealloc();
                            }
                            if (oldRootWorldView.isWorldCreated()) {
                                project.manager.callJavascript("window.core.triggerEvent('" + oldWorldId + "', 'WORLD_UNLOADED')");
                            } else {
                                // The world of a page that was never created gets no
                                // WORLD_UNLOADED; the WORLD_LOADED hook set while it was current
                                // is dropped.
                                oldRootWorldView.hookOnCreate = null;
                            }
                        }
                    }
                    // Recorded before loading the new page, so the next idle with a different page
                    // frees this one.
                    lastSettledPosition = currentPosition;

                    //Alloc if necessary
                    final String newWorldId = getWorldIdAt(currentPosition);

                    // Null once clear() has dropped the project.
                    if (newWorldId != null) {
                        PSCRootWorldView newRootWorldView = (PSCRootWorldView) project.manager.getView(newWorldId);
                        if (newRootWorldView != null) {
                            if (!newRootWorldView.isAllocated()) {
                                newRootWorldView.alloc();
                            }

                            // An already created world gets WORLD_LOADED now; otherwise the event
                            // waits in the hook for creation.
                            if (newRootWorldView.isWorldCreated()) {
                                project.manager.callJavascript("window.core.triggerEvent('" + newWorldId + "', 'WORLD_LOADED')");
                            }else {
                                newRootWorldView.hookOnCreate = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The hook can run after clear() has set project to null.
                                        if(project != null && project.manager != null) {
                                            project.manager.callJavascript("window.core.triggerEvent('" + newWorldId + "', 'WORLD_LOADED')");
                                        }
                                    }
                                };
                            }
                        }
                    }
                }

            }
        };

        addOnPageChangeListener(pageChangeListener);

    }

    //Lets scrollable children under the touch point take horizontal drags first, skipping disabled ones
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

        if (v instanceof ViewGroup) {

            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();

            // Walks the children from the last to the first, so views drawn on top are tested
            // first.
            for (int i = count - 1; i >= 0; i--) {

                final View child = group.getChildAt(i);

                // Other child types always pass. Observable scroll views pass only when scrolling
                // and user interaction are both on, and gallery pagers only when scrolling is
                // enabled.
                boolean passed = true;
                if (child instanceof PSCObservableHorizontalScrollView) {
                    PSCObservableHorizontalScrollView scrollView = (PSCObservableHorizontalScrollView) child;
                    if (scrollView != null && !(scrollView.isScrollingEnabled && scrollView.isUserInteraction)) {
                        passed = false;
                    }
                } else if (child instanceof PSCObservableScrollView) {

                    PSCObservableScrollView scrollView = (PSCObservableScrollView) child;
                    if (scrollView != null && !(scrollView.isScrollingEnabled && scrollView.isUserInteraction)) {
                        passed = false;
                    }

                } else if (child instanceof PSCGalleryView.SmartHorizontalViewPager) {

                    PSCGalleryView.SmartHorizontalViewPager horizontalViewPager = (PSCGalleryView.SmartHorizontalViewPager) child;
                    if (horizontalViewPager != null) {
                        passed = horizontalViewPager.isScrollEnabled();
                    }
                } else if (child instanceof PSCGalleryView.SmartVerticalViewPager) {
                    PSCGalleryView.SmartVerticalViewPager verticalViewPager = (PSCGalleryView.SmartVerticalViewPager) child;
                    if (verticalViewPager != null) {
                        passed = verticalViewPager.isScrollEnabled();
                    }
                }

                // The touch point is moved into the child's coordinates before the recursive test:
                // x 100, scrollX 0 and child left 80 give the child x 20. A passing child that can
                // scroll claims the drag.
                if (passed && x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom() && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }

        // -dx because a drag of positive dx moves content toward a smaller scroll position. checkV
        // is false for the pager's own top-level test, so it does not count its own scrolling.
        return checkV && ViewCompat.canScrollHorizontally(v, -dx);
    }

    @Override
    public void clear() {
        if (pageChangeListener != null) {
            // Removed first so that no callback runs against the project that is nulled below.
            removeOnPageChangeListener(pageChangeListener);
        }
        if (pagerAdapter != null) {
            // Only drops the adapter's pager reference, so pages made later get a null pager.
            pagerAdapter.detach();
        }
        pagerAdapter = null;
        pageChangeListener = null;
        project = null;
    }

    @Override
    public void dispatchLoadedEvents() {
        if (pageChangeListener != null) {
            // Runs the idle handling again for the current page, so its view is allocated and
            // WORLD_LOADED fires now that its world may exist.
            pageChangeListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }

    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void setCurrentPosition(int position) {
        // Jumps without animation. onPageSelected runs only if the position changes.
        setCurrentItem(position, false);
    }

    @Override
    public String getCurrentWorldId() {
        return getWorldIdAt(currentPosition);
    }

    /**
     * FragmentStatePagerAdapter makes a fragment when a page comes into range and destroys it when
     * the page leaves. The world view itself lives in the manager, not in the fragment.
     */
    private class FolderPagerAdapter extends FragmentStatePagerAdapter {

        private PSCHorizontalViewPager viewPager = null;

        private FolderPagerAdapter(FragmentManager fm, PSCHorizontalViewPager viewPager) {
            super(fm);
            this.viewPager = viewPager;
        }

        public void detach() {
            viewPager = null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            ArrayList<String> viewFolderIds = (ArrayList<String>) project.projectMetrics.get("viewFolderIds");
            // Same lookup as getWorldIdAt. The page's world view is freed before its fragment is
            // destroyed.
            String worldId = ((ArrayList<String>) ((HashMap<String, Object>) project.projectMetrics.get("worldIds")).get(viewFolderIds.get(position))).get(0);
            IPSCPoolObject poolObject = project.manager.getView(worldId);
            if (poolObject != null) {
                if (poolObject.isAllocated()) {
                    poolObject.dealloc();
                }
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            ArrayList<String> viewFolderIds = (ArrayList<String>) project.projectMetrics.get("viewFolderIds");
            String worldId = ((ArrayList<String>) ((HashMap<String, Object>) project.projectMetrics.get("worldIds")).get(viewFolderIds.get(position))).get(0);
            PSCViewFolderFragment folderFragment = new PSCViewFolderFragment();
            // Each fragment only keeps these three values here; it builds or reuses its view when
            // its view is created.
            folderFragment.init(viewPager, project.manager, worldId);
            return folderFragment;
        }

        @Override
        public int getCount() {
            // Zero after clear(), so the pager then shows no pages.
            return project != null ? ((ArrayList<String>) project.projectMetrics.get("viewFolderIds")).size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // One-based label: position 0 gives "OBJECT 1".
            return "OBJECT " + (position + 1);
        }

    }

    /**
     * Maps a position to a world id in two steps. "viewFolderIds" gives the folder id at the
     * position, and "worldIds" maps that folder to a list whose first element is used. With
     * viewFolderIds ["f1","f2"] and worldIds {f2: ["w7"]}, position 1 gives "w7". The position
     * must be a valid index into viewFolderIds.
     */
    private String getWorldIdAt(int position) {
        String worldId = null;
        if (project != null && project.projectMetrics != null) {
            ArrayList<String> viewFolderIds = (ArrayList<String>) project.projectMetrics.get("viewFolderIds");
            worldId = ((ArrayList<String>) ((HashMap<String, Object>) project.projectMetrics.get("worldIds")).get(viewFolderIds.get(position))).get(0);
        }
        return worldId;
    }
}
