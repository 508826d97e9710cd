/*
 * Implements the public user API on top of PSCUsersManager, PSCPublicationsManager and the web
 * service classes. Every operation that talks to the network or clears storage first checks for
 * the main thread and, if on it, reruns itself on a new background thread, so the caller returns
 * at once and callbacks arrive off the main thread. The instance keeps no state: each getter reads
 * the persisted user model on every call, so after signOut they return null, an empty list or
 * Free.
 */
package com.ixvazo.pandasuitesdk.core.users;

import android.os.Looper;

import com.ixvazo.pandasuitesdk.core.PSCViewerInternal;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.ws.publications.PSCPublicationsWebServices;
import com.ixvazo.pandasuitesdk.core.ws.users.PSCUsersWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.IPSCUser;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.github.underscore.Predicate;
import com.github.underscore.U;

import java.util.ArrayList;

import org.json.JSONObject;

public class PSCUserInternal implements IPSCUser
{
    //<editor-fold desc=">> Static methods">

    public static IPSCUser getCurrentUser()
    {
        // Returns null before the viewer is ready or when getUserModel finds no signed-in user.
        if(PSCViewerInternal.isReady())
        {
            PSCUserModel userModel = PSCUsersManager.getInstance().getUserModel();
            if(userModel != null)
                return userModel.getUser();
        }

        return null;
    }

    public static void signIn(final String email, final String password, final IPSCUser.PSCUserCallback callback)
    {
        // On the main thread the same call is repeated on a new thread, where this test fails and
        // the request proceeds; the original call returns before anything is sent.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    PSCUserInternal.signIn(email, password, callback);
                }
            });
            thread.start();
            return;
        }

        PSCUsersWebServices.signIn(email, password, callback);
    }

    //</editor-fold>

    //<editor-fold desc=">> Public methods">

    @Override
    public void cleanPublicationsCache()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    cleanPublicationsCache();
                }
            });
            thread.start();
            return;
        }

        // Only fully downloaded publications are considered, so partial downloads keep their data.
        ArrayList<IPSCPublication> publications = this.getPublicationsCached();
        if(publications != null)
        {
            // Synchronization runs once after the loop, and only if at least one publication had a
            // model to clean.
            Boolean hasCleaned = false;
            for(IPSCPublication publication : publications)
            {
                PSCPublicationModel model = PSCPublicationsManager.getInstance().getModel(publication);
                if(model != null)
                {
                    hasCleaned = true;
                    model.cleanCache(false);
                }
            }

            if(hasCleaned)
                PSCPublicationsManager.getInstance().synchronize();
        }
    }

    @Override
    public void confirmSharing(final JSONObject data, final IPSCUser.PSCUserCallback callback)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    confirmSharing(data, callback);
                }
            });
            thread.start();
            return;
        }

        String token = null, email = null, publicationId = null;
        // getString throws on a missing key, leaving it and every later field null; for example
        // data without email keeps the token, publicationId stays null, and the check below
        // reports Unknown.
        try
        {
            token = data != null ? data.getString("token") : null;
            email = data != null ? data.getString("email") : null;
            publicationId = data != null ? data.getString("publicationId") : null;
        } catch (Exception e) {}

        if(token == null || email == null || publicationId == null)
        {
            if(callback != null)
                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
            return;
        }

        PSCUsersWebServices.confirmSharing(this, true, publicationId, email, token, callback, false);
    }

    @Override
    public String getEmail()
    {
        PSCUserModel userModel = PSCUsersManager.getInstance().getUserModel();
        return userModel != null ? userModel.getEmail() : null;
    }

    @Override
    public String getId()
    {
        PSCUserModel userModel = PSCUsersManager.getInstance().getUserModel();
        return userModel != null ? userModel.getId() : null;
    }

    @Override
    public PSCUserPlanType getPlanType()
    {
        PSCUserModel userModel = PSCUsersManager.getInstance().getUserModel();
        // Any planId other than exactly pro, including null or no signed-in user, maps to Free.
        PSCUserPlanType type = PSCUserPlanType.Free;
        if(userModel != null)
        {
            String planId = userModel.getPlanId();
            if(planId != null && planId.equals("pro"))
                type = PSCUserPlanType.Pro;
        }

        return type;
    }

    @Override
    public ArrayList<IPSCPublication> getPublications()
    {
        // Null without a signed-in user, which differs from the empty list getPublicationsCached
        // returns in that case.
        PSCUserModel userModel = PSCUsersManager.getInstance().getUserModel();
        if(userModel != null)
        {
            return PSCPublicationsManager.getInstance().getPublications();
        }

        return null;
    }

    @Override
    public ArrayList<IPSCPublication> getPublicationsCached()
    {
        ArrayList<IPSCPublication> publications = getPublications();
        ArrayList<IPSCPublication> filtered = new ArrayList<>();

        // Keeps non-null publications whose download state is Finished.
        return publications != null ? (ArrayList<IPSCPublication>) U.filter(publications, new Predicate<IPSCPublication>() {
            @Override
            public boolean test(IPSCPublication publication) {
                return publication != null && publication.getDownloadState() == IPSCPublication.PSCPublicationDownloadState.Finished;
            }
        }) : filtered;
    }

    @Override
    public Boolean isSharingValid(JSONObject data)
    {
        String publicationId = null;
        try
        {
            publicationId = data != null ? data.getString("publicationId") : null;
        } catch (Exception e) {}

        // True only when data carries a publicationId that no known publication has; null data or
        // a missing key gives false.
        boolean isValid = false;
        if(publicationId != null)
        {
            IPSCPublication publication = PSCPublicationsManager.getInstance().getPublication(publicationId);
            isValid = publication == null;
        }

        return isValid;
    }

    @Override
    public void refreshUserData(final IPSCUser.PSCUserCallback callback)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshUserData(callback);
                }
            });
            thread.start();
            return;
        }

        PSCUsersWebServices.refreshUserData(this, callback, false);
    }

    @Override
    public void signOut(final IPSCUser.PSCUserCallback callback)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    signOut(callback);
                }
            });
            thread.start();
            return;
        }

        PSCPublicationsManager.getInstance().clean();
        PSCUsersManager.getInstance().clean();

        // onComplete(null) is sent whether or not a user was signed in.
        if(callback != null)
            callback.onComplete(null);
    }

    @Override
    public void synchronize(final IPSCUser.PSCUserSynchronizeCallback callback, final Boolean resetCache)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronize(callback, resetCache);
                }
            });
            thread.start();
            return;
        }

        PSCPublicationsWebServices.synchronizeUserPublications(this, callback, resetCache, false);
    }

    @Override
    public void synchronize()
    {
        // No callback, and the cache is kept.
        this.synchronize(null, false);
    }

    //</editor-fold>
}
