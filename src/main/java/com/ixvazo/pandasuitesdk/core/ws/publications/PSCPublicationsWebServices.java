/*
 * Synchronizes the signed-in user's publications with the server. synchronizeUserPublications
 * allows one run at a time through a static flag, sends Start, Finish and Error channel delegates
 * unless the run is silent, and requests the user's list with the session cookie. The response
 * goes to PublicationsResponseCallback and then to PublicationsResponseHandler on a new thread.
 * That handler calls parsePublications and merges the result, or signs in again once on a 401. The
 * wrapper callback built here clears the flag on every reported outcome.
 */
package com.ixvazo.pandasuitesdk.core.ws.publications;

import com.ixvazo.pandasuitesdk.core.misc.PSCDelegate;
import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.users.PSCUserModel;
import com.ixvazo.pandasuitesdk.core.utils.PSCConnectionUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCCryptoUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.core.ws.users.PSCUsersWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCUser;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class PSCPublicationsWebServices extends PSCWebServices {

    /**
     * Set when a run starts. It is cleared by the wrapper callback's onComplete and onError, and
     * by ReSignInCallback just before a retry. While it is set, new calls are dropped.
     */
    static Boolean synchronizing = false;

    /**
     * Entries from "publications" are marked as not shared and entries from "shared_publications"
     * as shared. Both lists get the same id-based digest, and the returned list holds the owned
     * entries first.
     */
    static ArrayList<PSCPublicationModel> parsePublications(String body) {
        ArrayList<PSCPublicationModel> result = new ArrayList<>();
        HashMap publications = PSCObjectMapperUtil.readValue(body, HashMap.class);

        if (publications != null) {
            for (LinkedHashMap model : (ArrayList<LinkedHashMap>)publications.get("publications")) {
                model.put("digest", PSCCryptoUtil.getMD5Hash(String.format(Locale.ENGLISH, "%s%s", model.get("_id"), null)));
                model.put("shared", false);

                PSCPublicationModel pscPublicationModel = new PSCPublicationModel(model);

                result.add(pscPublicationModel);
            }

            for (LinkedHashMap model : (ArrayList<LinkedHashMap>)publications.get("shared_publications")) {
                model.put("digest", PSCCryptoUtil.getMD5Hash(String.format(Locale.ENGLISH, "%s%s", model.get("_id"), null)));
                model.put("shared", true);

                PSCPublicationModel pscPublicationModel = new PSCPublicationModel(model);

                result.add(pscPublicationModel);
            }
        }

        // A body that is not JSON gives no list, which the caller reports as an error.
        return publications != null ? result : null;
    }

    /**
     * silent suppresses the Start, Finish and Error delegates. reSigned marks the single retry
     * after a new sign-in, which suppresses the second Start and turns a further 401 into
     * NotAllowed.
     */
    public static void synchronizeUserPublications(final IPSCUser user, final IPSCUser.PSCUserSynchronizeCallback callback, final Boolean silent, final Boolean reSigned) {
        // A call made while another run is in progress returns without invoking its callback at
        // all.
        if (synchronizing) {
            return;
        }
        else {
            synchronizing = true;
        }

        final PSCUserModel userModel = PSCPersistence.getInstance().getUserModel();

        // Start is sent only on the first non-silent attempt. Finish and Error depend only on
        // silent, so a retried run still ends with exactly one of them.
        if (!silent && !reSigned) {
            PSCDelegate.getInstance().callChannelDelegates(PSCDelegate.PSCDelegateChannelType.Start, null, null);
        }

        final IPSCUser.PSCUserSynchronizeCallback synchronizeCallback = new IPSCUser.PSCUserSynchronizeCallback() {
            @Override
            public void onComplete() {
                synchronizing = false;

                if (!silent) {
                    PSCDelegate.getInstance().callChannelDelegates(PSCDelegate.PSCDelegateChannelType.Finish, null, null);
                }

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(PSCException exception) {
                PSCDebug.log().e(exception);

                synchronizing = false;

                if (!silent) {
                    PSCDelegate.getInstance().callChannelDelegates(PSCDelegate.PSCDelegateChannelType.Error, null, exception);
                }

                if (callback != null) {
                    callback.onError(exception);
                }
            }
        };

        // Every early failure goes through the wrapper so the flag set above is cleared.
        if (!PSCConnectionUtil.isOnline()) {
            synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
        }
        else if (userModel != null) {
            AsyncHttpRequest request = new AsyncHttpGet(PSC_HOST() + "/api/publications/get_by_user.json");
            // Without a stored cookie the request is sent without one. A 401 reply then leads to
            // the handler's re-sign-in path.
            String cookie = PSCUsersWebServices.getCookie();

            if (cookie != null) {
                request.addHeader("Cookie", cookie);
            }

            AsyncHttpClient.getDefaultInstance().executeString(request, new PublicationsResponseCallback(user, synchronizeCallback, reSigned, callback, silent));
        }
        else {
            synchronizeCallback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
        }
    }

}
