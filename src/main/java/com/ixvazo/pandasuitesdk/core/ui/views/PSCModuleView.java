/*
 * Module view that forwards cancel, delete and download for its stored module id list to the
 * shared "moduleListener" view, which it looks up lazily from the manager. A download passes three
 * callbacks: completion and error each fire a JavaScript event tagged with proxyId, and progress
 * is sent out through a lazily created syncable. The ids should be set through setMIds or
 * animateMIds before any action is called. The manager must already be set, via
 * initializePoolObject, before the listener lookup.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;

import java.util.ArrayList;

public class PSCModuleView extends PSCPObjectView implements IPSCSyncableView
{
    /**
     * List of module IDs.
     */
    private ArrayList<String> moduleIds = new ArrayList<>();

    /**
     * Module listener view.
     */
    private PSCModuleListenerView moduleListenerView = null;

    /**
     * Syncable.
     */
    private PSCSyncable syncable = null;

    /**
     * Default constructor.
     *
     * @param context
     */
    public PSCModuleView(Context context)
    {
        super(context);
    }

    /**
     * Module's ids.
     *
     * @param mIds
     * @return null
     */
    public PSCAnimatorEntry animateMIds(ArrayList mIds)
    {
        // Stores the caller's list reference as is and returns null, so the ids change at once and
        // no animation entry is produced.
        moduleIds = mIds;
        return null;
    }

    /**
     * Cancel object.
     */
    public void cancel()
    {
        getModuleListenerView().cancel(moduleIds);
    }

    /**
     * Delete object.
     */
    public void delete()
    {
        getModuleListenerView().delete(moduleIds);
    }

    /**
     * Download object.
     */
    public void download()
    {
        getModuleListenerView().download(moduleIds, new Runnable()
        {
            @Override
            public void run()
            {
                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_DOWNLOAD_COMPLETE')");
            }
        }, new PSCModuleListenerView.PSCModuleProgressCallback()
        {
            @Override
            public void onProgress(float progress)
            {
                // Each progress value goes out as the "progress" property, and the first call
                // creates the syncable.
                getSyncable().dispatchSynchro("progress", progress, false, false);
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_DOWNLOAD_ERROR')");
            }
        });
    }

    /**
     *
     * @return view/null
     */
    public PSCModuleListenerView getModuleListenerView()
    {
        // The view is cached after a successful lookup. If the manager has no "moduleListener"
        // view, the field stays null and the lookup runs again on the next call.
        if (moduleListenerView == null)
        {
            moduleListenerView = (PSCModuleListenerView) manager.getView("moduleListener");
        }

        return moduleListenerView;
    }

    /**
     * Setter: mIds.
     *
     * @param mIds
     */
    public void setMIds(ArrayList mIds)
    {
        this.moduleIds = mIds;
    }

    /**
     * Synchronize.
     *
     * @param property
     * @param value
     * @param autoStop
     */
    @Override
    public void synchronize(final String property, final float value, final boolean autoStop)
    {

    }

    @Override
    public PSCSyncable getSyncable()
    {
        if (syncable == null)
        {
            syncable = new PSCSyncable(this);
        }
        return syncable;
    }

    /**
     * Always reports false, whatever flags are passed.
     */
    @Override
    public boolean sendSynchronizationStatus(boolean animate, boolean send)
    {
        return false;
    }
}
