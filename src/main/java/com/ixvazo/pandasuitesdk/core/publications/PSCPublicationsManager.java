/*
 * Lazily created singleton that tracks every known publication model and its public
 * IPSCPublication wrapper. Two maps are kept in step: id to model, and model to publication. New
 * models get a socket channel named after their id, known ones are merged in place, and
 * synchronize writes all models through PSCPersistence. It also holds the currently displayed
 * publication's id and date, which PSCPublicationModel reads to decide whether an update is
 * waiting to be shown.
 */
package com.ixvazo.pandasuitesdk.core.publications;

import com.ixvazo.pandasuitesdk.core.misc.PSCDelegate;
import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.socketio.PSCGlobalSocketIO;
import com.ixvazo.pandasuitesdk.external.IPSCPublication;
import com.ixvazo.pandasuitesdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class PSCPublicationsManager {
    /**
     * Keyed by the model object itself; PSCPublicationModel does not override equals or hashCode,
     * so lookups match by reference.
     */
    private HashMap<PSCPublicationModel,IPSCPublication> publicationsByModel;
    private HashMap<String, PSCPublicationModel> modelsById;
    private static PSCPublicationsManager instance = null;
    public IPSCPublication currentDisplayingPublication;
    /**
     * Set by code outside this class; isUpdateWaitingToDisplay compares these with a model's
     * downloaded id and date.
     */
    public String currentDisplayingPublicationProjectID;
    public long currentDisplayingPublicationProjectDate;

    public PSCPublicationsManager() {
        this.publicationsByModel = new HashMap<PSCPublicationModel, IPSCPublication>();
        this.modelsById = new HashMap<String, PSCPublicationModel>();
    }

    private void registerModel(PSCPublicationModel model) {
        // Each model gets a new PSCPublication wrapper when it is first registered.
        IPSCPublication publication = new PSCPublication();
        modelsById.put(model.getId(),model);
        publicationsByModel.put(model, publication);
    }

    public void addOrMergePublicationByModel(PSCPublicationModel model) {
        if (model != null) {
            PSCPublicationModel iPublicationModel = getModel(model.getId());
            if (iPublicationModel == null) {
                registerModel(model);
                // Subscribes only on first registration, so a merge does not add a second channel.
                PSCGlobalSocketIO.getInstance().addChannel(model.getId());
            }
            else {
                iPublicationModel.merge(model);
            }
        }
    }

    public void removePublication(IPSCPublication publication) {
        if (publication != null) {
            // Reverse lookup through a linear scan, returning early when the publication is not
            // registered.
            PSCPublicationModel model = getModel(publication);
            if (model == null) {
                return;
            }
            if (modelsById != null) {
                modelsById.remove(model.getId());
            }

            if (publicationsByModel != null) {
                publicationsByModel.remove(model);
            }
            PSCGlobalSocketIO.getInstance().removeChannel(model.getId());
            // Passes false so that clean can persist once after a batch of removals.
            model.cleanCache(false);
        }
    }

    /**
     * Created on first call; no locking guards this check.
     */
    public static PSCPublicationsManager getInstance() {
        if (instance == null) {
            instance = new PSCPublicationsManager();
        }

        return instance;
    }

    /**
     * Returns a new list each call, so callers can change it without touching the map.
     */
    public ArrayList<IPSCPublication> getPublications() {
        ArrayList<IPSCPublication> publications = null;

        if (publicationsByModel != null) {
            int size = publicationsByModel.size();
            publications = new ArrayList<IPSCPublication>(size);

            for (IPSCPublication publication : publicationsByModel.values()) {
                publications.add(publication);
            }
        }

        return publications;
    }

    private ArrayList<PSCPublicationModel> getModels() {
        ArrayList<PSCPublicationModel> models = null;

        if (modelsById != null) {
            int size = modelsById.size();
            models = new ArrayList<PSCPublicationModel>(size);

            for (PSCPublicationModel model : modelsById.values()) {
                models.add(model);
            }
        }

        return models;
    }

    public PSCPublicationModel getModel(String id) {
        return modelsById != null ? modelsById.get(id) : null;
    }

    public PSCPublicationModel getModel(IPSCPublication publication) {
        if (modelsById != null) {
            // Scans a clone so that removals during iteration cannot disturb the loop.
            HashMap<String,PSCPublicationModel> modelsByIdCopy = (HashMap<String, PSCPublicationModel>) modelsById.clone();
            for (PSCPublicationModel model : modelsByIdCopy.values()) {
                IPSCPublication modelPublication = publicationsByModel.get(model);
                // Matches by reference, not equals.
                if (modelPublication == publication) {
                    return model;
                }
            }
        }

        return null;
    }

    public IPSCPublication getPublication(String modelId) {
        PSCPublicationModel iPublicationModel = getModel(modelId);
        return publicationsByModel != null && iPublicationModel != null ? publicationsByModel.get(iPublicationModel) : null;
    }

    public void clean() {
        if (modelsById != null) {
            // Iterates a clone because removePublication removes entries from modelsById.
            HashMap<String,PSCPublicationModel> modelsByIdCopy = (HashMap<String, PSCPublicationModel>) modelsById.clone();
            for (PSCPublicationModel model : modelsByIdCopy.values()) {
                IPSCPublication iPublication = publicationsByModel.get(model);
                removePublication(iPublication);
            }

            synchronize();
        }
    }

    /**
     * Persists the full model list every time, not only the changed entries.
     */
    public void synchronize() {
        ArrayList<PSCPublicationModel> models = getModels();
        if (models != null) {
            PSCPersistence.getInstance().persistPublicationModels(models);
        }
    }

    public void didReceivedPublicationDataUpdate(LinkedHashMap data) {

        // Builds a model from the raw socket data and uses it only for its id and merge fields;
        // updates for unknown ids are ignored.
        PSCPublicationModel receivePublicationModel = new PSCPublicationModel(data);
        PSCPublicationModel currentPublicationModel = getModel(receivePublicationModel.getId());
        if (currentPublicationModel != null) {
            IPSCPublication iPublication = getPublication(currentPublicationModel.getId());
            // While a publication is downloading the update is dropped, not queued; otherwise it
            // is merged, persisted, and Update delegates are notified.
            if (iPublication != null && !iPublication.isDownloading()) {
                currentPublicationModel.merge(receivePublicationModel);
                synchronize();
                PSCDelegate.getInstance().callPublicationDelegates(PSCDelegate.PSCDelegatePublicationType.Update, iPublication, null);
            }
        }


    }
}
