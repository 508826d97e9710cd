/*
 * A pager page fragment showing one world. It reuses the view the manager holds for the world id,
 * or makes a transparent root world view that it allocates at once only for the pager's current
 * world. It registers the view with the manager and adds a creation callback that asks JavaScript
 * to create the world. When that completes, the callback fires creationCompleted and marks the
 * world created. The first completion in the process also makes the pager replay its load events.
 * init must run before the view is created, and onDestroyView clears the world and makes any
 * pending callbacks do nothing.
 */
package com.ixvazo.pandasuitesdk.core.ui.viewpager.horizontalviewpager;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.manager.PSCManager;
import com.ixvazo.pandasuitesdk.core.ui.viewpager.IPSCViewPager;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCRootWorldView;
import com.ixvazo.pandasuitesdk.core.ui.views.PSCUnitView;

public class PSCViewFolderFragment extends Fragment {

    /**
     * Static, so it is shared by every fragment and pager in the process. Only the first creation
     * to complete calls dispatchLoadedEvents.
     */
    public static boolean sFirstTime = true;
    private IPSCManager manager = null;
    private String worldId = null;
    private IPSCViewPager viewPager = null;

    public void init(IPSCViewPager vp, IPSCManager manager, String worldId) {
        this.manager = manager;
        this.worldId = worldId;
        this.viewPager = vp;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without init, for example when the system rebuilds the fragment itself, no view is made.
        if (manager != null && worldId != null) {

            PSCUnitView view = (PSCUnitView) manager.getView(worldId);
            if (view == null) {
                PSCRootWorldView worldView = new PSCRootWorldView(((View) viewPager).getContext());
                view = worldView;
                view.setBackgroundColor(Color.TRANSPARENT);
                // Neighbour pages are allocated later by the pager's scroll and idle handling.
                if (worldId.equalsIgnoreCase(viewPager.getCurrentWorldId())) {
                    worldView.alloc();
                }
            }


            // Registered so the pager's manager lookups for this world id find this view.
            manager.registerView(worldId, view);

            final String id = worldId;
            // Assumes the manager only holds root world views for world ids.
            final PSCRootWorldView worldView = (PSCRootWorldView) view;

            worldView.addCreationCallback(new Runnable() {
                @Override
                public void run() {
                    // The manager is cleared in onDestroyView; a world made after that is not created.
                    if (manager == null) {
                        return;
                    }
                    manager.callJavascript("window.core.createWorld('"+ id +"')", new PSCManager.PSCManagerJavascriptCallback() {
                        @Override
                        public void onComplete(String value) {
                            // The JavaScript result can arrive after onDestroyView has set the
                            // manager to null.
                            if(manager != null) {
                                //Fire creation handler
                               manager.callJavascript("window.core.triggerEvent('" + id + "', 'creationCompleted')");

                                //Mark the world as created
                                worldView.setWorldCreated(true);

                                //Dispatch loaded events
                                if(sFirstTime) {
                                    sFirstTime = false;
                                    // The world is marked created just above, so the pager's
                                    // replayed idle handling fires WORLD_LOADED for the current
                                    // page instead of deferring it.
                                    viewPager.dispatchLoadedEvents();
                                }
                            }
                        }
                    });
                }
            });

            return view;
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        if (manager != null && worldId != null) {
            manager.callJavascript("window.core.clearWorld('"+ worldId +"')");
        }
        // Setting the manager to null turns the creation callbacks of this fragment into no-ops.
        manager = null;
        super.onDestroyView();
    }

}
