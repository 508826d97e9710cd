/*
 * Loads one channel's publication list from the server and brings the local channel and
 * publication stores in line with it. constructChannelResult turns the JSON body into a channel
 * model and a list of publication models. synchronizeChannelPublications checks connectivity,
 * requests the list for the channel's token and id, and does the rest on a new thread. On that
 * thread it merges the channel, merges each listed publication unless it is downloading, and
 * removes publications the server no longer lists unless they are downloading or displaying. It
 * then persists both managers and reports through a wrapper callback that logs errors.
 */
package com.ixvazo.pandasuitesdk.core.ws.channels;

import com.ixvazo.pandasuitesdk.core.channels.PSCChannelModel;
import com.ixvazo.pandasuitesdk.core.channels.PSCChannelsManager;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCConnectionUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCCryptoUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.github.underscore.U;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class PSCChannelsWebServices extends PSCWebServices {

    /**
     * Returns null when the body is not a JSON object or has no "channel" entry. Otherwise it
     * returns a map holding a PSCChannelModel under "channel" and a list of PSCPublicationModel
     * under "publications". Each raw publication map is changed in place before it is wrapped.
     */
    public static LinkedHashMap constructChannelResult(String body) {
        LinkedHashMap channelResult = null;
        LinkedHashMap result = PSCObjectMapperUtil.readValue(body, LinkedHashMap.class);

        if (result != null) {
            LinkedHashMap channel = (LinkedHashMap)result.get("channel");
            ArrayList publications = (ArrayList)result.get("publications");

            if (channel != null) {
                PSCChannelModel channelModel = new PSCChannelModel(channel);
                channelResult = new LinkedHashMap();

                channelResult.put("channel", channelModel);

                ArrayList<PSCPublicationModel> publicationModels = new ArrayList<>();

                for (LinkedHashMap publication : (ArrayList<LinkedHashMap>)publications) {
                    // The second %s receives null, so the hashed text is the id followed by the
                    // word null. For an _id of abc, the MD5 input is "abcnull".
                    publication.put("digest", PSCCryptoUtil.getMD5Hash(String.format(Locale.ENGLISH, "%s%s", publication.get("_id"), null)));
                    // Channel publications are always marked as not shared. The user sync marks
                    // only entries from "shared_publications" as shared.
                    publication.put("shared", false);

                    PSCPublicationModel publicationModel = new PSCPublicationModel(publication);

                    publicationModels.add(publicationModel);
                }

                channelResult.put("publications", publicationModels);
            }
        }

        return channelResult;
    }

    /**
     * The callback may be null. When the device is offline or the channel is unknown, the error is
     * reported at once on the calling thread. Every other outcome is reported on a worker thread
     * started from the HTTP response.
     */
    public static void synchronizeChannelPublications(final IPSCChannel channel, final IPSCChannel.PSCChannelSynchronizeCallback callback) {
        final PSCChannelModel channelModel = PSCChannelsManager.getInstance().getModel(channel);
        // Wraps the caller's callback so that every error is logged once before it is forwarded,
        // whatever path produced it.
        final IPSCChannel.PSCChannelSynchronizeCallback synchronizeCallback = new IPSCChannel.PSCChannelSynchronizeCallback() {
            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(PSCException exception) {
                PSCDebug.log().e(exception);

                if (callback != null) {
                    callback.onError(exception);
                }
            }
        };

        if (!PSCConnectionUtil.isOnline()) {
            synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));

            return;
        }

        // A channel that PSCChannelsManager does not know has no token or id to request with, so
        // it ends as an Unknown error.
        if (channelModel != null) {
            AsyncHttpGet request = new AsyncHttpGet(PSC_HOST() + "/api/channels/get_publications_by_channel/" + channelModel.getToken() + "/" + channelModel.getId() + ".json");

            AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception exception, AsyncHttpResponse asyncHttpResponse, String body) {

                    // The merge, removal and synchronize calls run on a fresh thread rather than
                    // inside the HTTP client's callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (exception == null) {
                                LinkedHashMap result = constructChannelResult(body);

                                if (result != null) {
                                    PSCChannelModel channelModel = (PSCChannelModel)result.get("channel");
                                    ArrayList publications = (ArrayList)result.get("publications");

                                    // The channel is merged and persisted before its publications
                                    // are touched, so the channel record reflects this response
                                    // even if the publication step fails.
                                    PSCChannelsManager.getInstance().addOrMergeChannelByModel(channelModel);
                                    PSCChannelsManager.getInstance().synchronize();

                                    if (publications != null) {
                                        // This is read before any publication is merged, so it
                                        // holds the publications the channel had before this
                                        // response and is the base for deciding what to remove.
                                        ArrayList<IPSCPublication> publicationsByChannel = channel.getPublications();
                                        ArrayList<IPSCPublication> publicationsToKeep = new ArrayList<>();
                                        PSCPublicationsManager publicationsManager = PSCPublicationsManager.getInstance();

                                        for (PSCPublicationModel publicationModel : (ArrayList<PSCPublicationModel>)publications) {
                                            IPSCPublication publication = publicationsManager.getPublication(publicationModel.getId());

                                            // A publication that is downloading is left unmerged
                                            // so its state is not overwritten mid-download. It is
                                            // still added to the keep list below, so it is not
                                            // deleted either.
                                            if (publication == null) {
                                                publicationsManager.addOrMergePublicationByModel(publicationModel);
                                            }
                                            else if (!publication.isDownloading()) {
                                                publicationsManager.addOrMergePublicationByModel(publicationModel);
                                            }

                                            // This is looked up again after the merge, so the keep
                                            // list holds the manager's current instance. That is
                                            // the same object that appears in the channel's list
                                            // for U.difference to compare.
                                            publication = publicationsManager.getPublication(publicationModel.getId());

                                            if (publication != null) {
                                                publicationsToKeep.add(publication);
                                            }
                                        }

                                        if (publicationsByChannel != null) {
                                            // Publications in the old list that are not in the
                                            // keep list are removed. For example, if the channel
                                            // held A, B and C and the response lists A and C, then
                                            // B is removed unless it is downloading or displaying,
                                            // in which case it stays.
                                            ArrayList<IPSCPublication> publicationsToDelete = (ArrayList<IPSCPublication>)U.difference(publicationsByChannel, publicationsToKeep);

                                            for (IPSCPublication publicationToDelete : publicationsToDelete) {
                                                if (!publicationToDelete.isDownloading() && !publicationToDelete.isDisplaying()) {
                                                    publicationsManager.removePublication(publicationToDelete);
                                                }
                                            }
                                        }

                                        // Persisting happens once, after all additions and
                                        // removals, and before completion is reported.
                                        publicationsManager.synchronize();

                                        synchronizeCallback.onComplete();
                                    }
                                    else {
                                        synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                                    }
                                }
                                else {
                                    synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                                }
                            }
                            else {
                                // A transport failure is passed on as the cause, so the wrapper
                                // logs the underlying exception.
                                synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, exception));
                            }
                        }
                    }).start();
                }
            });
        }
        else {
            synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
        }
    }

}
