/*
 * Prints each publication and channel event the SDK reports, one line per event, through
 * ExampleHost.print. Every callback passes its event label, its subject and any exception to one
 * helper. The helper builds the line from the subject's name. For download events of a publication
 * it adds the download state and progress. When an exception is given it adds the error type.
 */
package com.ixvazo.pandasuitesdk.example;

import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.IPSCViewer;
import com.ixvazo.pandasuitesdk.external.PSCException;

/**
 * The host's delegates: each event the SDK reports is printed on a line.
 */
class ExampleDelegates implements IPSCViewer.PSCPublicationDelegate, IPSCViewer.PSCChannelDelegate {
    /**
     * The subject may be a publication, a channel or anything else. Only the first two give a
     * name, and a null name leaves the ': name' part out entirely.
     */
    private static void print(String event, Object subject, PSCException exception) {
        String name = subject instanceof IPSCPublication ? ((IPSCPublication) subject).getName()
                : subject instanceof IPSCChannel ? ((IPSCChannel) subject).getName() : null;
        // Only publication events whose label starts with "download" get the state part. Progress
        // is printed rounded with no decimals, so 42.6 shows as 43%.
        String state = subject instanceof IPSCPublication && event.startsWith("download")
                ? String.format(" %s %.0f%%", ((IPSCPublication) subject).getDownloadState(), ((IPSCPublication) subject).getDownloadingProgress()) : "";
        // A publication A failing with error type T prints as 'download error: A <state> <n>%
        // error T'. An event with no name and no error is just its label.
        ExampleHost.print(event + (name != null ? ": " + name : "") + state + (exception != null ? " error " + exception.getType() : ""));
    }

    public void onPublicationUpdated(IPSCPublication publication) {
        print("updated", publication, null);
    }

    public void onPublicationDownloadStart(IPSCPublication publication) {
        print("download start", publication, null);
    }

    public void onPublicationDownloadProgress(IPSCPublication publication) {
        print("download progress", publication, null);
    }

    public void onPublicationDownloadError(IPSCPublication publication, PSCException exception) {
        print("download error", publication, exception);
    }

    public void onPublicationDownloadFinish(IPSCPublication publication) {
        print("download finish", publication, null);
    }

    public void onPublicationDisplayed(IPSCPublication publication) {
        print("displayed", publication, null);
    }

    public void onPublicationReloading(IPSCPublication publication) {
        print("reloading", publication, null);
    }

    public void onPublicationReloaded(IPSCPublication publication) {
        print("reloaded", publication, null);
    }

    public void onPublicationDisplayError(IPSCPublication publication, PSCException exception) {
        print("display error", publication, exception);
    }

    public void onPublicationBackPressed(IPSCPublication publication) {
        print("back pressed", publication, null);
    }

    public void onPublicationClosed(IPSCPublication publication) {
        print("closed", publication, null);
    }

    /**
     * Channel events share the helper. They never get the download part, because it is only built
     * for publications.
     */
    public void onChannelSynchronizationStart(IPSCChannel channel) {
        print("channel sync start", channel, null);
    }

    public void onChannelSynchronizationFinish(IPSCChannel channel) {
        print("channel sync finish", channel, null);
    }

    public void onChannelSynchronizationError(IPSCChannel channel, PSCException exception) {
        print("channel sync error", channel, exception);
    }
}
