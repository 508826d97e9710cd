/*
 * Root of the world view tree, allocating and deallocating the views listed in its "firstChildren"
 * data. If alloc is called before initializePoolObject has supplied data, the call is remembered
 * and replayed once data arrives. Children the manager does not know yet are recorded as pending
 * allocations rather than allocated. Also holds a memory-warning flag that notifies the manager
 * only when it turns on, and a world-created flag that runs hookOnCreate.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdeferred.Promise;

public class PSCRootWorldView extends PSCWorldView {
  private boolean pendingAlloc = false;
  private boolean memoryWarning = false;
  private boolean worldCreated = false;

  public Runnable hookOnCreate;

  public PSCRootWorldView(Context context) {
    super(context);
    mHandleDeferredAlloc = true;

    hookOnCreate = null;
  }

  /* ACTION FOR PSC OBJECT METHODS */
  @Override
  public void alloc() {
    // Without data there are no children to allocate; initializePoolObject replays the call.
    if (data == null) {
      pendingAlloc = true;
      return;
    }
    
    Object firstChildren = data.get("firstChildren");

    List<Promise> promises = new ArrayList();
    if (firstChildren != null && firstChildren instanceof ArrayList) {
      for (String firstChild : (ArrayList<String>)firstChildren) {
        IPSCPoolObject view = manager.getView(firstChild);
        if (view == null  || view.isAllocated() == false) {
          if (view != null) {
            // Each unallocated child is allocated at this view's priority and its promise
            // collected for finishPromiseWith.
            promises.add(view.alloc(mPriority));
          } else {
            // Unregistered children are recorded with the manager, keyed to this root's proxy id.
            manager.addNeedAllocations(firstChild, proxyId);
          }
        }
      }
    }

    finishPromiseWith(promises);
    // Set even when some children were only recorded as pending.
    isAllocated = true;
  }

  @Override
  public void dealloc() {
    if (data == null) {
      super.dealloc();
      return;
    }

    Object firstChildren = data.get("firstChildren");
    if (firstChildren != null && firstChildren instanceof ArrayList) {
      for (String firstChild : (ArrayList<String>)firstChildren) {
        IPSCPoolObject view = manager.getView(firstChild);
        // Only children that report being allocated are deallocated.
        if (view != null && view.isAllocated() == true) {
          view.dealloc();
        }
      }
    }

    super.dealloc();

    /* Reset memory warning state after dealloc all views */
    setMemoryWarning(false);
  }

  @Override
  public void setTransform(LinkedHashMap transform) {
    // Do nothing
  }

  @Override
  public Promise initializePoolObject(final IPSCManager manager, final String id, final HashMap data) {
    super.initializePoolObject(manager, id, data);

    // Replays an alloc that arrived before data was set.
    if (pendingAlloc) {
      pendingAlloc = false;
      alloc();
    }

    // Returns null rather than a promise.
    return null;
  }

  /* GENERIC ACCESSOR METHODS / HOOKS */
  public boolean isMemoryWarning() {
    return memoryWarning;
  }

  public boolean isWorldCreated() {
    return worldCreated;
  }

  public void setMemoryWarning(boolean memoryWarning) {
    // The manager hears about a warning only on a false-to-true change; repeated true calls stay
    // silent.
    if (memoryWarning == true && this.memoryWarning == false) {
      manager.didReceiveMemoryWarning();
    }
    this.memoryWarning = memoryWarning;
  }

  public void setWorldCreated(boolean worldCreated) {
    this.worldCreated = worldCreated;
    // The hook runs on every call with true, not just the first.
    if (this.worldCreated && hookOnCreate != null) {
      hookOnCreate.run();
    }
  }
}
