/*
 * A horizontal pager showing one page per view folder, where each page's world id comes from the
 * project metrics. "viewFolderIds" gives the folder at a position, and "worldIds" maps that folder
 * to a list whose first entry is used. The adapter binds each page through PSCViewFolderHolder and
 * unloads it when the view is recycled. On each page change the listener sends WORLD_DISPLAYED to
 * JavaScript. It then frees the page being left, firing WORLD_UNLOADED and clearing the image
 * memory cache, and later allocates the new page's world view and fires WORLD_LOADED. clear()
 * removes the listener and drops the adapter and project.
 */
package com.ixvazo.pandasuitesdk.core.ui.viewpager.recyclerviewpager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.projects.PSCProject;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.IPSCViewPager;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCRootWorldView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;
import com.ixvazo.pandasuitesdk.core.utils.PSCDeviceUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCImageLoaderUtil;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class PSCRecyclerViewPager extends RecyclerViewPager implements IPSCViewPager {
    /** PROPERTIES */
    private PSCProject project = null;
    /**
     * Built in setupPageListener and also called directly by setCurrentPosition and
     * dispatchLoadedEvents, not only by the pager's own scrolling.
     */
    private RecyclerViewPager.OnPageChangedListener pageChangedListener = null;
    /**
     * Kept as a field so the recycler listener can reach it; clear sets it to null.
     */
    private PSCRecyclerViewPager.PageAdapter adapter = null;

    /** CONSTRUCTORS */
    public PSCRecyclerViewPager(Context context) {
        this(context, null);
    }

    public PSCRecyclerViewPager(Context context, PSCProject _project) {
        super(context);
        setId(PSCUnitView.generateViewId());
        this.project = _project;
        setOverScrollMode(OVER_SCROLL_NEVER);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setHasFixedSize(true);
        // An item view cache of one page under ART, or none otherwise, sends pages that go off
        // screen to recycling quickly, and recycling unloads their world.
        setItemViewCacheSize(PSCDeviceUtil.isArtInUse() ? 1 : 0);
        setupPageListener();
        adapter = new PageAdapter(this);
        setAdapter(adapter);
        // The pager wraps the adapter and does not hand recycles on to it, so they reach it here.
        setRecyclerListener(new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder holder) {
                if (adapter != null) {
                    // The cast holds because the adapter only ever creates PSCViewFolderHolder
                    // instances.
                    adapter.onViewRecycled((PSCViewFolderHolder)holder);
                }
            }
        });
    }

    /** HOOKS */
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning false here and in onTouchEvent means the pager never consumes touches itself,
        // so it is moved through setCurrentPosition rather than by the user's swipes.
        return false;
    }

    public boolean onTouchEvent(MotionEvent e) {
        return false;
    }

    /** METHODS */
    public void clear() {
        if (pageChangedListener != null) {
            removeOnPageChangedListener(pageChangedListener);
        }
        if (adapter != null) {
            adapter.detach();
        }
        adapter = null;
        pageChangedListener = null;
        project = null;
    }

    public void dispatchLoadedEvents() {
        if (pageChangedListener != null) {
            // An old position of -1 skips the unload branch, so only the current page receives
            // WORLD_DISPLAYED and WORLD_LOADED.
            pageChangedListener.OnPageChanged(-1, getCurrentPosition());
        }
    }

    private String getWorldIdAt(final int position) {
        if (project != null && project.projectMetrics != null) {
            // Example: with viewFolderIds ["f1","f2"] and worldIds mapping "f2" to ["w7","w9"],
            // position 1 gives "w7". The position must lie within viewFolderIds.
            final ArrayList<String> viewFolderIds = (ArrayList<String>)project.projectMetrics.get("viewFolderIds");
            return ((ArrayList<String>)((HashMap)project.projectMetrics.get("worldIds")).get(viewFolderIds.get(position))).get(0);
        }
        return null;
    }

    public String getCurrentWorldId() {
        int position = getCurrentPosition();
        return getWorldIdAt(position);
    }

    public void setCurrentPosition(int position) {
        // Read before scrolling so that the listener is told which page is being left.
        final int oldPosition = getCurrentPosition();
        scrollToPosition(position);
        // A jump reports no scroll state change, so the page listener is told here.
        if (pageChangedListener != null) {
            pageChangedListener.OnPageChanged(oldPosition, position);
        }
    }

    private void setupPageListener() {
        // The first argument is the previous position, or -1 from dispatchLoadedEvents.
        pageChangedListener = new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(final int oldPosition, final int newPosition) {
                // Sent at once, before the new page's world view has been allocated below.
                project.manager.callJavascript("window.core.triggerEvent('" + getWorldIdAt(newPosition) + "', 'WORLD_DISPLAYED')");
                // Skips -1 and re-selection of the same page, so the current page is never
                // unloaded by its own event.
                if (oldPosition != -1 && oldPosition != newPosition) {
                    String oldId = getWorldIdAt(oldPosition);
                    PSCRootWorldView rootView = (PSCRootWorldView)project.manager.getView(oldId);
                    if (rootView != null) {
                        if (rootView.isAllocated()) {
                            rootView.dealloc();
                        }
                        if (rootView.isWorldCreated()) {
                            project.manager.callJavascript("window.core.triggerEvent('" + oldId + "', 'WORLD_UNLOADED')");
                        } else {
                            // When the old world never finished creating, its pending hook is
                            // dropped so that a late creation does not send WORLD_LOADED for a
                            // page already left.
                            rootView.hookOnCreate = null;
                        }
                    }
                    PSCImageLoaderUtil.clearMemoryCache(true);
                }
                // Deferred to a later pass of the UI thread. By then the new page may have been
                // bound, and PSCViewFolderHolder.load registers its view with the manager.
                post(new Runnable() {
                    @Override
                    public void run() {
                        final String worldId = getWorldIdAt(newPosition);
                        if (worldId != null) {
                            PSCRootWorldView rootView = (PSCRootWorldView)project.manager.getView(worldId);
                            if (rootView != null) {
                                if (!rootView.isAllocated()) {
                                    rootView.alloc();
                                }
                                if (rootView.isWorldCreated()) {
                                    project.manager.callJavascript("window.core.triggerEvent('" + worldId + "', 'WORLD_LOADED')");
                                } else {
                                    // Replaces any earlier hook on this view. It re-checks project
                                    // and manager because the pager may have been cleared before
                                    // creation finishes.
                                    rootView.hookOnCreate = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (project != null && project.manager != null) {
                                                project.manager.callJavascript("window.core.triggerEvent('" + worldId + "', 'WORLD_LOADED')");
                                            }
                                        }
                                    };
                                }
                            }
                        }
                    }
                });
            }
        };
        addOnPageChangedListener(pageChangedListener);
    }

    /** WORLD ADAPTER */
    private class PageAdapter extends RecyclerView.Adapter<PSCViewFolderHolder> {
        private PSCRecyclerViewPager viewPager = null;

        private PageAdapter(PSCRecyclerViewPager _viewPager) {
            viewPager = _viewPager;
        }

        @Override
        public PSCViewFolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Not attached here because RecyclerView adds the item view itself.
            View view = inflater.inflate(R.layout.psc_view_folder_fragment, parent, false);
            return new PSCViewFolderHolder(view);
        }

        @Override
        public void onBindViewHolder(PSCViewFolderHolder holder, int position) {
            final ArrayList<String> viewFolderIds = (ArrayList<String>)project.projectMetrics.get("viewFolderIds");
            String worldId = ((ArrayList<String>)((HashMap)project.projectMetrics.get("worldIds")).get(viewFolderIds.get(position))).get(0);
            holder.load(viewPager, project.manager, worldId);
        }

        @Override
        public void onViewRecycled(PSCViewFolderHolder holder) {
            // Removes the world view from the page, deallocates it, and asks JavaScript to clear
            // that world.
            holder.unload();
        }

        @Override
        public int getItemCount() {
            return ((ArrayList)project.projectMetrics.get("viewFolderIds")).size();
        }

        public void detach() {
            viewPager = null;
        }
    }
}
