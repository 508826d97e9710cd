/*
 * Implements every publication delegate callback with an empty body, so a test subclass overrides
 * just the events it records, as PSCLiveUpdateTest does with onPublicationUpdated alone.
 */
package com.ixvazo.pandasuitesdk.external;

/**
 * A publication delegate that ignores every event; tests override the ones they watch.
 */
class PSCPublicationDelegateAdapter implements IPSCViewer.PSCPublicationDelegate {
    public void onPublicationUpdated(IPSCPublication publication) {
    }

    public void onPublicationDownloadStart(IPSCPublication publication) {
    }

    public void onPublicationDownloadProgress(IPSCPublication publication) {
    }

    /**
     * The two error callbacks also receive the exception; here it is ignored like everything else.
     */
    public void onPublicationDownloadError(IPSCPublication publication, PSCException exception) {
    }

    public void onPublicationDownloadFinish(IPSCPublication publication) {
    }

    public void onPublicationDisplayed(IPSCPublication publication) {
    }

    public void onPublicationReloading(IPSCPublication publication) {
    }

    public void onPublicationReloaded(IPSCPublication publication) {
    }

    public void onPublicationDisplayError(IPSCPublication publication, PSCException exception) {
    }

    public void onPublicationBackPressed(IPSCPublication publication) {
    }

    public void onPublicationClosed(IPSCPublication publication) {
    }
}
