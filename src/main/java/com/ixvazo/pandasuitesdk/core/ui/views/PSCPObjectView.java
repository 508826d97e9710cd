package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.content.Intent;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.pool.PSCPriority;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Base pool object: keeps the context weakly, holds events, markers and data, and ties alloc and
 * dealloc to an optional deferred promise.
 */
public class PSCPObjectView implements IPSCPoolObject
{

    /**
     * View's context.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Events.
     */
    protected HashMap<String, Runnable> events = null;

    /**
     * Properties collection.
     */
    protected List<String> mPropertiesToAnimate = null;

    /**
     * Hash data.
     */
    protected HashMap data = null;

    /**
     * Manager reference.
     */
    public IPSCManager manager = null;

    /**
     * String representing the proxy id.
     */
    public String proxyId = null;

    /**
     * Identifies if view is hidden or not.
     */
    protected Boolean mHidden = false;

    /**
     * Container markers.
     */
    protected HashMap mMarkers = null;

    /**
     * Identifies if the view is muted or not.
     */
    protected boolean mMuted = true;

    /**
     * Deferred object used in Promise Logic.
     */
    protected Deferred mDeferredAlloc = null;

    /**
     * Priority.
     */
    protected PSCPriority mPriority = PSCPriority.IMMEDIATE;

    /**
     * Identifies wether or not to use Promise for Object allocation.
     */
    protected boolean mHandleDeferredAlloc = false;

    /**
     * Identifies wether or not object is loaded.
     */
    public boolean isLoaded = false;

    /**
     * Identifies wether or not object is allocated.
     */
    public boolean isAllocated = false;

    /**
     * Constructor for the class.
     *
     * @param context
     */
    public PSCPObjectView(Context context)
    {
        // Held weakly so a pooled view does not keep its context alive; getContext may then return
        // null.
        contextRef = new WeakReference<>(context);

        events = new HashMap();
        mPropertiesToAnimate = new ArrayList();
        mMarkers = new HashMap<>();
    }

    /**
     * Adds event listener
     *
     * @param event
     * @param lambda
     */
    @Override
    public void addEventListener(String event, Runnable lambda)
    {
        events.put(event, lambda);
    }

    /**
     * Allocates resources that are not loaded automatically.
     */
    @Override
    public void alloc()
    {
        // Without deferred handling the promise is resolved right away; subclasses that set
        // mHandleDeferredAlloc must call finishPromise themselves.
        isAllocated = true;

        if (mHandleDeferredAlloc != true)
        {
            finishPromise(true, mPriority);
        }
    }

    /**
     * Implements dealloc function to be used with managers.
     */
    @Override
    public void clear()
    {

        dealloc();
    }

    /**
     * Dealloc allocated resources.
     */
    @Override
    public void dealloc()
    {

        // Rejects a still pending alloc promise with NORMAL priority, so this path never triggers
        // a memory warning.
        finishPromise(false, PSCPriority.NORMAL);

        isAllocated = false;
    }

    /**
     * Finishes the deferred promise logic.
     *
     * @param success
     * @param priority
     */
    @Override
    public void finishPromise(boolean success, PSCPriority priority)
    {
        // Only a pending deferred is settled, so repeated calls or calls with no alloc(priority)
        // do nothing.
        if (mDeferredAlloc != null && mDeferredAlloc.isPending() == true)
        {
            if (success == true)
            {
                // Resolves object's promise.
                mDeferredAlloc.resolve(priority);
            }
            else
            {
                // Rejects object's promise.
                mDeferredAlloc.reject(priority);
                // A rejected IMMEDIATE allocation asks the manager to free memory.
                if (priority == PSCPriority.IMMEDIATE)
                {
                    manager.didReceiveMemoryWarning();
                }
            }
        }
    }

    /**
     * Getters.
     */

    /**
     *
     * @return the current context.
     */
    @Override
    public Context getContext()
    {
        // May be null once the context has been collected.
        return (contextRef != null) ? contextRef.get() : null;
    }

    /**
     *
     * @return hash map object.
     */
    @Override
    public HashMap getData()
    {
        return data;
    }

    /**
     *
     * @return boolean flag indicating if hidden or not.
     */
    @Override
    public boolean getHidden()
    {
        // Unboxes mHidden, so a null passed to setHidden makes this throw.
        return mHidden;
    }

    /**
     *
     * @return current manager instance.
     */
    @Override
    public IPSCManager getManager()
    {
        return manager;
    }

    /**
     *
     * @return proxy id.
     */
    @Override
    public String getProxyId()
    {
        return proxyId;
    }

    /**
     * Initializes pool object by storing its manager, proxy id and data.
     *
     * @param manager
     * @param proxyId
     * @param data
     * @return null
     */
    @Override
    public Promise initializePoolObject(IPSCManager manager, String proxyId, HashMap data)
    {
        this.proxyId = proxyId;
        this.data = data;
        this.manager = manager;
        // Always returns null, so callers get no promise from initialization.
        return null;
    }

    /**
     * The clearPoolObject method is to only be used by the pool system.
     */
    @Override
    public void clearPoolObject()
    {

    }

    /**
     *
     * @return boolean indicating if object has been allocated.
     */
    @Override
    public boolean isAllocated()
    {
        return isAllocated;
    }

    /**
     *
     * @return boolean indicating if object has been loaded.
     */
    @Override
    public boolean isLoaded()
    {
        return isLoaded;
    }

    /**
     * Loads resources that are not allocated automatically.
     */
    @Override
    public void load()
    {
        isLoaded = true;
    }

    /**
     * Handles memory warnings and memory load.
     */
    @Override
    public void didReceiveMemoryWarning()
    {

    }

    /**
     * Sets properties to be animated.
     *
     * @param properties
     */
    @Override
    public void propertiesToAnimate(List<String> properties)
    {
        mPropertiesToAnimate = properties;
    }

    /**
     * Removes an event listener.
     *
     * @param event
     */
    @Override
    public void removeEventListener(String event)
    {
        events.remove(event);
    }

    /**
     * Setters.
     */
    /**
     * Sets the hidden property, allocating or deallocating the object.
     *
     * @param hidden
     */
    @Override
    public void setHidden(Boolean hidden)
    {
        mHidden = hidden;

        // Only the transition is acted on: showing allocates once and hiding deallocates once, so
        // repeating a value does nothing.
        if (mHidden == false && isAllocated == false)
        {
            this.alloc();
        }
        else if (mHidden == true && isAllocated == true)
        {
            this.dealloc();
        }
    }

    /**
     * Sets markers from their "data" entries, or clears them when empty.
     *
     * @param value
     */
    public void setMarkers(LinkedHashMap<String, Object> value)
    {
        if (value != null && value.size() > 0)
        {
            for (String key : value.keySet())
            {
                // Each value must be a HashMap; its "data" entry is stored under the same key.
                // Existing keys not in value are kept.
                mMarkers.put(key, ((HashMap) value.get(key)).get("data"));
            }
        }
        else
        {
            // Replaced rather than cleared, so holders of the previous map keep its contents.
            mMarkers = new HashMap<>();
        }
    }

    /**
     * Sets whether the object is muted.
     *
     * @param muted
     */
    public void setMuted(Boolean muted)
    {
        this.mMuted = muted;
    }

    /**
     * Unloads object.
     */
    @Override
    public void unload()
    {
        isLoaded = false;
    }


    /**
     * Events.
     */
    /**
     * Activity result.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * Promised based implementation of pool object. Children might want to
     * overwrite this method. The base implementation will call the
     * alloc() method. Children's custom implementation might allow for more
     * time to alloc the resources.
     *
     * @param priority in which context the allocation is happening
     * @return promise to be finished upon resource realocation
     */
    @Override
    public Promise alloc(PSCPriority priority)
    {
        // Updates deferred object and builds promise.
        mPriority = priority;
        // Creates new deferred object.
        mDeferredAlloc = new DeferredObject<>();
        // Calls default alloc() implementation.
        this.alloc();
        // The deferred is created before alloc() so that a non-deferred alloc can resolve it
        // immediately; the returned promise may already be resolved.
        return mDeferredAlloc.promise();
    }

    /**
     * Tells the parent pool object if child is OK to be allocated or not.
     * Returns a boolean that indicates if the object is valid to be allocated.
     * By default it returns true.
     *
     * @param child
     * @return boolean indicating if child will be allocated.
     */
    @Override
    public boolean childWillBeAllocated(IPSCPoolObject child)
    {
        // Always true, whatever the child.
        return true;
    }
}
