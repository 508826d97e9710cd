/*
 * Models one publication, keeping separate development and production values for the project id,
 * the downloaded project id, its size and its last-update dates. The environment-dependent
 * accessors choose the dev or prod value from PSCApplicationUtil.getEnvironmentType(), and any
 * type other than Development counts as production. Download and update status comes from
 * comparing these ids and dates with PSCPersistence and with the publication the manager is
 * currently displaying. merge takes fresh server fields but keeps local download state, and
 * cleanCache clears that state for the current environment only.
 */
package com.ixvazo.pandasuitesdk.core.publications;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.projects.PSCProjectsManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCCryptoUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCDateUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCHashMapUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Locale;

public class PSCPublicationModel {
    private String name;
    private String id;
    private String iconId;
    /**
     * Compared by isValid against an MD5 recomputed from the id.
     */
    private String digest;
    /**
     * Id of the project copy actually downloaded for each environment; isUpdateWaitingToDownload
     * compares it with dev/prod to spot a stale download.
     */
    private String downloadedDev;
    private String downloadedProd;
    /**
     * Stays 0 when the constructor's input map has no value for it.
     */
    private long downloadedDevSize = 0;
    private long downloadedProdSize = 0;

    /**
     * Keys into lastUpdatedAt and downloadedLastUpdatedAt; the constructor skips these by name.
     */
    @JsonIgnore
    private static final String PSC_DEV_KEY = "dev";

    @JsonIgnore
    private static final String PSC_PROD_KEY = "prod";

    private String dev;

    private String prod;

    private Boolean shared;

    /**
     * Raw map from "dev"/"prod" to date strings that PSCDateUtil.getDateLong parses; merge
     * replaces it with the incoming publication's map.
     */
    private LinkedHashMap lastUpdatedAt;

    private LinkedHashMap downloadedLastUpdatedAt;

    public String getDev() {
        return dev;
    }

    public String getDigest() {
        return digest;
    }

    public long getDownloadedDevSize() {
        return downloadedDevSize;
    }

    public long getDownloadedProdSize() {
        return downloadedProdSize;
    }

    public String getIconId() {
        return iconId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProd() {
        return prod;
    }

    public Boolean getShared() {
        // A missing value is reported as false rather than null.
        if (shared != null) return shared;
        return false;
    }

    public String getDownloadedDev() {
        return downloadedDev;
    }

    public String getDownloadedProd() {
        return downloadedProd;
    }

    public LinkedHashMap getDownloadedLastUpdatedAt() {
        return downloadedLastUpdatedAt;
    }

    public LinkedHashMap getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public void setDownloadedLastUpdatedAt(LinkedHashMap downloadedLastUpdatedAt) {
        this.downloadedLastUpdatedAt = downloadedLastUpdatedAt;
    }

    @JsonIgnore
    public String getDownloadProjectId() {
        if (PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Development) {
            return getDownloadedDev();
        }
        else {
            return getDownloadedProd();
        }
    }

    @JsonIgnore
    public long getDownloadedLastUpdatedAtDate() {

        PSCApplicationUtil.PSCEnvironmentType environment = PSCApplicationUtil.getEnvironmentType();
        LinkedHashMap lastUpdatedAt = getDownloadedLastUpdatedAt();
        // A missing map yields null, which is passed to PSCDateUtil.getDateLong as is; otherwise
        // the dev or prod entry is cast to String.
        String lastUpdatedAtPerEnvironment = lastUpdatedAt != null ? (String)lastUpdatedAt.get(environment == PSCApplicationUtil.PSCEnvironmentType.Development ? PSCPublicationModel.PSC_DEV_KEY : PSCPublicationModel.PSC_PROD_KEY) : null;

        return PSCDateUtil.getDateLong(lastUpdatedAtPerEnvironment);
    }

    @JsonIgnore
    public long getLastUpdatedAtDate() {

        PSCApplicationUtil.PSCEnvironmentType environment = PSCApplicationUtil.getEnvironmentType();
        LinkedHashMap lastUpdatedAt = getLastUpdatedAt();
        // Same lookup as getDownloadedLastUpdatedAtDate, but on the server-side map, so the two
        // dates can be compared.
        String lastUpdatedAtPerEnvironment = lastUpdatedAt != null ? (String)lastUpdatedAt.get(environment == PSCApplicationUtil.PSCEnvironmentType.Development ? PSCPublicationModel.PSC_DEV_KEY : PSCPublicationModel.PSC_PROD_KEY) : null;

        return PSCDateUtil.getDateLong(lastUpdatedAtPerEnvironment);
    }

    @JsonIgnore
    public long getDownloadProjectSize() {
        if (PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Development) {
            return getDownloadedDevSize();
        }
        else {
            return getDownloadedProdSize();
        }
    }

    @JsonIgnore
    public void setDownloadProjectSize(long downloadedProjectSize) {
        if (PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Development) {
            this.downloadedDevSize = downloadedProjectSize;
        }
        else {
            this.downloadedProdSize = downloadedProjectSize;
        }
    }

    @JsonIgnore
    public void setDownloadProjectId(String downloadedProjectId) {
        if (PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Development) {
            this.downloadedDev = downloadedProjectId;
        }
        else {
            this.downloadedProd = downloadedProjectId;
        }
    }

    @JsonIgnore
    public String getProjectId() {
        if (PSCApplicationUtil.getEnvironmentType() == PSCApplicationUtil.PSCEnvironmentType.Development) {
            return getDev();
        }
        else {
            return getProd();
        }
    }

    @JsonIgnore
    public Boolean isDownloaded() {
        // First asks whether the current project id is stored at the server's last-update date;
        // only if not does it try the downloaded id at its own date.
        Boolean isDownloadProjectUpToDate = PSCPersistence.getInstance()
                .isPersisted(getProjectId(),getLastUpdatedAtDate());
        if (!isDownloadProjectUpToDate) {
            isDownloadProjectUpToDate = PSCPersistence.getInstance()
                    .isPersisted(getDownloadProjectId(),getDownloadedLastUpdatedAtDate());
        }

        return isDownloadProjectUpToDate;
    }

    @JsonIgnore
    public Boolean isUpdateWaitingToDownload() {
        Boolean isUpdateWaitingToDownload = false;
        if (isDownloaded()) {
            String projectId = getProjectId();
            String downloadProjectId = getDownloadProjectId();

            /* Error case **/
            if (downloadProjectId != null && !projectId.equals(downloadProjectId)) {
                isUpdateWaitingToDownload = true;
            }
            else {
                long projectLastUpdatedAt = getLastUpdatedAtDate();
                long projectDate = PSCPersistence.getInstance().getLastTime(getProjectId());
                // E.g. server date 2000 and persisted time 1500 give true; equal values give
                // false.
                if (projectLastUpdatedAt > projectDate) {
                    isUpdateWaitingToDownload = true;
                }
            }
        }

        return isUpdateWaitingToDownload;
    }

    @JsonIgnore
    public Boolean isUpdateWaitingToDisplay() {
        Boolean isUpdateWaitingToDisplay = false;
        if (isDownloaded()) {
            String downloadProjectId = getDownloadProjectId();
            // Reads the manager's public fields, which describe whatever publication is on screen,
            // not necessarily this one.
            String displayProjectId = PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectID;

            /* Error case **/
            isUpdateWaitingToDisplay = (downloadProjectId != null && !displayProjectId.equals(downloadProjectId));
            if (!isUpdateWaitingToDisplay) {
                long projectLastUpdatedAt = getDownloadedLastUpdatedAtDate();
                long displayDate = PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectDate;
                // Compares the downloaded copy's date, not the server date, so only content
                // already on disk is offered for display.
                if (projectLastUpdatedAt > displayDate) {
                    isUpdateWaitingToDisplay = true;
                }
            }
        }

        return isUpdateWaitingToDisplay;
    }

    @JsonIgnore
    public Boolean isValid() {
        String id = getId();
        String password = null;
        // Formats id and password together in the English locale, hashes the result with MD5 and
        // compares it with digest; a null digest gives false.
        String encoding = PSCCryptoUtil.getMD5Hash(String.format(Locale.ENGLISH, "%s%s", id, password));
        String digest = getDigest();
        return encoding.equals(digest);
    }

    public void cleanCache(Boolean synchronize) {
        LinkedHashMap lastUpdatedAt = getDownloadedLastUpdatedAt();

        // Drops the project from PSCProjectsManager before the local download fields are cleared.
        PSCProjectsManager.getInstance().removeProject(this);
        String downloadProjectId = null;
        PSCApplicationUtil.PSCEnvironmentType environment = PSCApplicationUtil.getEnvironmentType();
        // Reads this environment's downloaded date entry so it is only nulled when it was present.
        if (lastUpdatedAt != null) {
            downloadProjectId = (String)lastUpdatedAt.get(environment == PSCApplicationUtil.PSCEnvironmentType.Development ?
                    PSCPublicationModel.PSC_DEV_KEY : PSCPublicationModel.PSC_PROD_KEY);
        }

        if (environment == PSCApplicationUtil.PSCEnvironmentType.Development) {
            downloadedDev = null;
            downloadedDevSize = 0;

            if (downloadProjectId != null && lastUpdatedAt != null) {
                lastUpdatedAt.put(PSCPublicationModel.PSC_DEV_KEY, null);
            }
        }
        else if (environment == PSCApplicationUtil.PSCEnvironmentType.Production) {
            downloadedProd = null;
            downloadedProdSize = 0;

            if (downloadProjectId != null && lastUpdatedAt != null) {
                lastUpdatedAt.put(PSCPublicationModel.PSC_PROD_KEY, null);
            }
        }

        // Persists all publication models; removePublication passes false, and clean then
        // synchronizes once for the whole batch.
        if (synchronize) {
            PSCPublicationsManager.getInstance().synchronize();
        }
    }

    /**
     * Copies only server-owned fields; id, digest, shared and the downloaded id/size/date fields
     * stay as they are. lastUpdatedAt now refers to the same map object as the source.
     */
    public void merge(PSCPublicationModel publicationModel) {
        this.name = publicationModel.name;
        this.iconId = publicationModel.iconId;
        this.dev = publicationModel.dev;
        this.prod = publicationModel.prod;
        this.lastUpdatedAt = publicationModel.lastUpdatedAt;
    }

    public PSCPublicationModel(LinkedHashMap data) {
        // Fills each instance field by reflection from the entry of the same name in data; null
        // values leave the field at its default.
        Field[] fields = PSCPublicationModel.class.getDeclaredFields();
        for (Field field : fields) {
            String name = field.getName();
            // Skip the static key constants, which are declared fields too
            if (name == null || name.equals("PSC_DEV_KEY") || name.equals("PSC_PROD_KEY")) {
                continue;
            }

            Object value = PSCHashMapUtil.getValue(data, name);
            if (value != null) {
                try {
                    field.set(this, value);
                } catch (IllegalAccessException e) {
                    // A field that cannot be set is logged and left unchanged, so building the
                    // object carries on.
                    e.printStackTrace();
                }
            }
        }
    }
}
