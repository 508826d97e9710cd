/*
 * Lazily created singleton that reads the signed-in user from PSCPersistence and tears the session
 * down. A stored model without a stored password counts as signed out: getUserModel cleans it and
 * returns null, so callers never see such a model.
 */
package com.ixvazo.pandasuitesdk.core.users;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.socketio.PSCGlobalSocketIO;
import com.ixvazo.pandasuitesdk.core.ws.users.PSCUsersWebServices;

public class PSCUsersManager
{
    private static PSCUsersManager instance;

    //<editor-fold desc=">>> Constructor">

    static public PSCUsersManager getInstance()
    {
        if(PSCUsersManager.instance == null)
            PSCUsersManager.instance = new PSCUsersManager();
        return PSCUsersManager.instance;
    }

    //</editor-fold>

    //<editor-fold desc=">>> Public methods">

    public void clean()
    {
        this.cleanUser(PSCPersistence.getInstance().getUserModel());
    }

    public void cleanUser(PSCUserModel userModel)
    {
        if(userModel != null)
        {
            // Teardown leaves the user's socket channel, clears the web service cookie and erases
            // the persisted model and password; nothing happens when no model is stored.
            PSCGlobalSocketIO.getInstance().removeChannel(userModel.getId());

            PSCUsersWebServices.clearCookie();

            PSCPersistence.getInstance().persistUserModel(null, null);
        }
    }

    public PSCUserModel getUserModel()
    {
        PSCUserModel userModel = PSCPersistence.getInstance().getUserModel();
        if(userModel != null && PSCPersistence.getInstance().getUserPassword() == null)
        {
            this.cleanUser(userModel);
            userModel = null;
        }

        return userModel;
    }

    //</editor-fold>
}
