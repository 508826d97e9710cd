/*
 * Holds listener lists for channel synchronisation events and publication events. Callers fire an
 * event kind with its channel or publication, and every registered listener gets the matching
 * callback in the order it was registered. Adding a listener that is already present, by equals,
 * is ignored. The singleton is built lazily and shared.
 */
package com.ixvazo.pandasuitesdk.core.misc;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.IPSCViewer.PSCChannelDelegate;
import com.ixvazo.pandasuitesdk.external.IPSCViewer.PSCPublicationDelegate;
import com.ixvazo.pandasuitesdk.external.PSCException;

import java.util.ArrayList;

public class PSCDelegate {

    private static PSCDelegate instance = null;

    /**
     * Both lists are created in the constructor and are never replaced, so they are never null
     * later; list order is the notification order.
     */
    private ArrayList<PSCChannelDelegate> channelDelegates = null;
    private ArrayList<PSCPublicationDelegate> publicationDelegates = null;

    private PSCDelegate() {
        channelDelegates = new ArrayList<>();
        publicationDelegates = new ArrayList<>();
    }

    public static PSCDelegate getInstance() {
        if(instance == null) {
            instance = new PSCDelegate();
        }
        return instance;
    }

    public void addChannelDelegate(PSCChannelDelegate delegate) {
        // contains uses equals, so registering the same delegate twice keeps one entry.
        if(!channelDelegates.contains(delegate)) {
            channelDelegates.add(delegate);
        }
    }

    public void addPublicationDelegate(PSCPublicationDelegate delegate) {
        if(!publicationDelegates.contains(delegate)) {
            publicationDelegates.add(delegate);
        }
    }

    /**
     * The error argument is passed on only for Error; Start and Finish ignore it.
     */
    public void callChannelDelegates(PSCDelegateChannelType type, IPSCChannel channel, PSCException error) {
        switch (type) {
            case Start:
                for (PSCChannelDelegate delegate: channelDelegates) {
                    delegate.onChannelSynchronizationStart(channel);
                }
                break;

            case Finish:
                for (PSCChannelDelegate delegate: channelDelegates) {
                    delegate.onChannelSynchronizationFinish(channel);
                }
                break;

            case Error:
                for (PSCChannelDelegate delegate: channelDelegates) {
                    delegate.onChannelSynchronizationError(channel, error);
                }
                break;

            default:
                break;
        }
    }

    public void callPublicationDelegates(PSCDelegatePublicationType type, IPSCPublication publication, PSCException error) {
        // The publication's name is logged before dispatch, so publication must be non-null for
        // every event type.
        PSCDebug.log().v("%s: %s", publication.getName(), type.name());

        // There is no default branch here; each publication type has its own case.
        switch (type) {
            case Start:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationDownloadStart(publication);
                }
                break;

            case Progress:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationDownloadProgress(publication);
                }
                break;

            case Finish:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationDownloadFinish(publication);
                }
                break;

            // Error and DisplayError are the only cases that pass the error on.
            case Error:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationDownloadError(publication, error);
                }
                break;

            case Update:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationUpdated(publication);
                }
                break;

            case Display:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationDisplayed(publication);
                }
                break;

            case DisplayError:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationDisplayError(publication, error);
                }
                break;

            case Reloading:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationReloading(publication);
                }
                break;

            case Reload:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationReloaded(publication);
                }
                break;

            case BackPressed:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationBackPressed(publication);
                }
                break;

            case Close:
                for (PSCPublicationDelegate delegate: publicationDelegates) {
                    delegate.onPublicationClosed(publication);
                }
                break;
        }
    }

    public void removeChannelDelegate(PSCChannelDelegate delegate) {
        // contains and remove use equals; removing a delegate that is not registered does nothing.
        if(channelDelegates.contains(delegate)) {
            channelDelegates.remove(delegate);
        }
    }

    public void removePublicationDelegate(PSCPublicationDelegate delegate) {
        if (publicationDelegates.contains(delegate)) {
            publicationDelegates.remove(delegate);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Enum

    public enum PSCDelegatePublicationType {
        /**
         * Each constant selects one callback in callPublicationDelegates, so a new constant needs
         * its own case there to reach any listener.
         */
        Start,
        Progress,
        Finish,
        Error,
        Update,
        Display,
        DisplayError,
        Reloading,
        Reload,
        BackPressed,
        Close
    }

    /**
     * Each constant selects one of the three channel callbacks; a constant without a case would
     * fall to the default branch and notify no one.
     */
    public enum PSCDelegateChannelType {
        Start,
        Finish,
        Error
    }

}
