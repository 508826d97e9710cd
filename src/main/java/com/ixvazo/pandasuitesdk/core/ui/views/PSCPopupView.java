package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.view.MotionEvent;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;

/**
 * Unit view that opens and closes other views by identifier and ignores touches when interaction
 * is off.
 */
public class PSCPopupView extends PSCUnitView {

    /**
     * Default constructor.
     *
     * @param context
     */
    public PSCPopupView(Context context)
    {
        super(context);
    }

    /**
     *
     * @param identifier
     */
    public void close(String identifier)
    {
        // getView returns null for an identifier the manager does not hold; nothing is closed then.
        IPSCPoolObject closeObject;
        // Object to close.
        closeObject = manager.getView(identifier);
        // Deallocates object.
        if (closeObject != null)
            closeObject.dealloc();
    }

    /**
     * Dispatches touch event in case the ui is interactive.
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event)
    {
        if (getUserInteraction())
        {
            return super.dispatchTouchEvent(event);
        }

        // Returning false lets the touch pass to views beneath.
        return false;
    }

    /**
     *
     * @param identifier
     */
    public void open(String identifier)
    {
        // An object already known to the manager is allocated now; otherwise the manager queues it
        // against this popup's proxy id.
        IPSCPoolObject openedObject = manager.getView(identifier);

        if (openedObject != null)
        {
            // Retrieves view and allocates it without using the pool.
            openedObject.alloc();
        }
        else
        {
            // Adds alloc to the end of queue.
            manager.addNeedAllocations(identifier, proxyId);
        }
    }

}
