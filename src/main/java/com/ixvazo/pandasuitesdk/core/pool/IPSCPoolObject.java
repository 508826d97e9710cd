/*
 * Declares the contract for objects held in a pool: initialization from a manager, proxy id and
 * data map, load/unload and alloc/dealloc states, and priority-based allocation through jdeferred
 * promises. It also covers visibility, named event callbacks, and forwarding of memory warnings
 * and activity results.
 */
package com.ixvazo.pandasuitesdk.core.pool;

import android.content.Context;
import android.content.Intent;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;

import java.util.HashMap;
import java.util.List;

import org.jdeferred.Promise;

public interface IPSCPoolObject {

	public IPSCManager getManager();

	public Context getContext();

	public void clear();

	public Promise initializePoolObject(IPSCManager manager, String proxyId, HashMap data);

	public void load();

	public void unload();

	public boolean childWillBeAllocated(final IPSCPoolObject asset);

	public void alloc();

	public void dealloc();

	// -----------
	// Promises
	// -----------
	public void finishPromise(boolean condition, PSCPriority priority);

	/**
	 * Priority variant of allocation that returns a raw jdeferred Promise, leaving its result type
	 * to the implementation.
	 */
	public Promise alloc(PSCPriority priority);

	// --------
	// Memory Management
	// --------
	public boolean isAllocated();

	public boolean isLoaded();

	public boolean getHidden();

	public void setHidden(Boolean isHidden);

	public String getProxyId();
	
	public HashMap getData();

	public void addEventListener(String eventName, Runnable callback);

	public void removeEventListener(String eventName);

	public void didReceiveMemoryWarning();

	public void clearPoolObject();

	public void propertiesToAnimate(List<String> propertiesList);

	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
