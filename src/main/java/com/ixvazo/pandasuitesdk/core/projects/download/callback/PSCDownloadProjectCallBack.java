/*
 * Callback with empty handlers for download progress as a percent, for completion and for error;
 * subclasses override the events they need.
 */
package com.ixvazo.pandasuitesdk.core.projects.download.callback;

import com.ixvazo.pandasuitesdk.external.PSCException;

public class PSCDownloadProjectCallBack implements PSCDownloadCallback {

    public void onProjectDownloadProgress(float downloadProgress) {

    }

    public void onProjectDownloadComplete() {

    }

    public void onProjectDownloadError(PSCException exception) {

    }
}
