/*
 * Connects one pager page to one world. load reuses the world view registered with the manager for
 * that id, or creates and allocates a new one. It registers the view, then adds a creation
 * callback that asks JavaScript to create the world. When that completes, it sends
 * 'creationCompleted' and marks the view created. Finally it moves the view into this page. unload
 * empties the page, deallocates the view and clears the JavaScript world. The static sFirstTime
 * flag is shared by every holder, so only the first creation to complete calls
 * dispatchLoadedEvents.
 */
package com.ixvazo.pandasuitesdk.core.ui.viewpager.recyclerviewpager;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManager;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.IPSCViewPager;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCRootWorldView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;

public class PSCViewFolderHolder extends RecyclerView.ViewHolder {
    /** PROPERTIES */
    static public boolean sFirstTime = true;
    private IPSCManager manager = null;
    private String worldId = null;

    /** CONSTRUCTORS */
    public PSCViewFolderHolder(View itemView) {
        super(itemView);
    }

    /** METHODS */
    public void load(final IPSCViewPager viewPager, IPSCManager _manager, String _worldId) {
        // A null world id leaves the holder unchanged, keeping any previous manager and world id.
        if (_worldId != null) {
            manager = _manager;
            worldId = _worldId;
            PSCUnitView rootView = (PSCUnitView)manager.getView(worldId);
            if (rootView == null) {
                final PSCRootWorldView rootWorldView = new PSCRootWorldView(itemView.getContext());
                rootWorldView.setBackgroundColor(Color.TRANSPARENT);
                rootWorldView.alloc();
                rootView = rootWorldView;
            }
            // Registered even when the view came from the manager, which keeps the pager's getView
            // lookups working for this id.
            manager.registerView(worldId, rootView);

            // Captured so the callback uses the id from this load even after unload has set the
            // worldId field to null.
            final String currentWorldId = worldId;
            final PSCRootWorldView worldView = (PSCRootWorldView)rootView;
            worldView.addCreationCallback(new Runnable() {
                @Override
                public void run() {
                    manager.callJavascript("window.core.createWorld('" + currentWorldId + "')", new PSCManager.PSCManagerJavascriptCallback() {
                        @Override
                        public void onComplete(String result) {
                            // A null manager means the holder was unloaded before JavaScript
                            // answered. In that case no event is sent and the view is not marked
                            // created.
                            if (manager != null) {
                                manager.callJavascript("window.core.triggerEvent('" + currentWorldId + "', 'creationCompleted')");
                                worldView.setWorldCreated(true);
                                if (sFirstTime) {
                                    sFirstTime = false;
                                    viewPager.dispatchLoadedEvents();
                                }
                            }
                        }
                    });
                }
            });

            // A view can have only one parent, so it is detached from any earlier page before
            // addView, which would otherwise throw.
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
            ((ViewGroup)itemView).addView(rootView);
        }
    }

    public void unload() {
        if (itemView != null) {
            ((ViewGroup)itemView).removeAllViews();
        }
        if (manager != null && worldId != null) {
            IPSCPoolObject poolObject = manager.getView(worldId);
            if (poolObject != null && poolObject.isAllocated()) {
                poolObject.dealloc();
            }
            // Sent whenever a world was loaded, even if the manager no longer holds a view for it.
            manager.callJavascript("window.core.clearWorld('" + worldId + "')");
        }
        manager = null;
        worldId = null;
    }
}
