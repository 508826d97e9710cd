/*
 * Contract of a manager: a registry from view ids to pool objects, a way to run JavaScript with an
 * optional completion callback, and hooks for clearing, memory warnings, activity results and the
 * owning project folder activity.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import android.content.Intent;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;

public interface IPSCManager {

    void addNeedAllocations(String childId, String parentId);
    void callJavascript(String script);
    void callJavascript(String script, PSCManager.PSCManagerJavascriptCallback callback);
    void clear();
    void didReceiveMemoryWarning();
    PSCProjectFolderActivity getProjectFolderActivity();
    IPSCPoolObject getView(String viewId);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void registerView(String viewId, IPSCPoolObject view);
    void setProjectFolderActivity(PSCProjectFolderActivity folderActivity);
    void unregisterView(String viewId);
}
