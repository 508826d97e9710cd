/*
 * Keeps one PSCProject per project id and timestamp in a lazily created singleton, so callers
 * share the same manager and metrics for a given version. Projects sit in a map from id to a
 * TreeMap keyed by timestamp. Lookups add entries only when asked to, and removal drops every
 * version of an id together with its persisted resources.
 */
package com.ixvazo.pandasuitesdk.core.projects;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationModel;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;

import java.util.HashMap;
import java.util.TreeMap;

public class PSCProjectsManager {

    private static PSCProjectsManager instance = null;

    /**
     * Maps a project id to a TreeMap from timestamp (a boxed Long) to its PSCProject.
     */
    private HashMap<String, TreeMap> projects;

    private PSCProjectsManager() {
        this.projects = new HashMap<String, TreeMap>();
    }

    public static PSCProjectsManager getInstance() {
        if (PSCProjectsManager.instance == null) {
            PSCProjectsManager.instance = new PSCProjectsManager();
        }
        return PSCProjectsManager.instance;
    }

    /**
     * Finds the project through the displaying project id and date, not through the publication
     * itself; returns null when nothing is displayed or that version was never registered.
     */
    public PSCProject getDisplayingProject() {
        if (PSCPublicationsManager.getInstance().currentDisplayingPublication != null) {
            return this.getProject(PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectID, PSCPublicationsManager.getInstance().currentDisplayingPublicationProjectDate);
        }
        return null;
    }

    /**
     * Lookup only: returns null for an unknown id or timestamp.
     */
    public synchronized PSCProject getProject(String projectId, long projectTimestamp) {
        return getProject(projectId, projectTimestamp, false);
    }

    /**
     * Removes every timestamp of the project id, and of the download project id when it differs,
     * from both this cache and persistence.
     */
    public synchronized void removeProject(PSCPublicationModel publicationModel) {
        String downloadProjectId = publicationModel.getDownloadProjectId();
        String projectId = publicationModel.getProjectId();

        if (downloadProjectId != null && !downloadProjectId.equals(projectId)) {
            this.projects.remove(downloadProjectId);
            PSCPersistence.getInstance().removeResources(downloadProjectId);
        }
        this.projects.remove(projectId);
        PSCPersistence.getInstance().removeResources(projectId);
    }

    /**
     * With createIfNeeded the id's TreeMap and the project are added when absent, so repeated
     * calls with the same keys return the same instance; a null projectId always returns null.
     */
    public synchronized PSCProject getProject(String projectId, long projectTimestamp, boolean createIfNeeded) {
        PSCProject project = null;
        if (projectId != null) {
            TreeMap projectsPerTimestamp = this.projects.get(projectId);
            if (projectsPerTimestamp != null) {
                project = (PSCProject) projectsPerTimestamp.get(projectTimestamp);
            } else if (createIfNeeded) {
                projectsPerTimestamp = new TreeMap();
                this.projects.put(projectId, projectsPerTimestamp);
            }

            if (project == null && createIfNeeded) {
                project = new PSCProject(projectId, projectTimestamp);
                projectsPerTimestamp.put(projectTimestamp, project);
            }
        }
        return project;
    }
}
