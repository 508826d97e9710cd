/*
 * Keeps one process-wide registry of active zip downloads keyed by uid, so downloads can be looked
 * up, cancelled by project, or dropped. Completed, failed and cancelled zips call
 * removeDownloadZip, which also clears them. Every method is synchronized on the single instance.
 */
package com.ixvazo.pandasuitesdk.core.projects.download;

import com.ixvazo.pandasuitesdk.core.projects.download.zip.PSCDownloadZip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PSCDownloadZipManager {

    private static PSCDownloadZipManager instance;

    private HashMap<String, PSCDownloadZip> zips;

    private PSCDownloadZipManager(){
        zips = new HashMap<>();
    }

    /**
     * Created lazily on the first call; the synchronized static method keeps two threads from
     * creating separate instances.
     */
    public static synchronized PSCDownloadZipManager getInstance(){
        if (PSCDownloadZipManager.instance == null){
            PSCDownloadZipManager.instance = new PSCDownloadZipManager();
        }

        return PSCDownloadZipManager.instance;
    }

    /**
     * The first zip registered under a uid wins. Later zips with the same uid, and zips with a
     * null uid, are not stored.
     */
    public synchronized void addDownloadZip(PSCDownloadZip downloadZip) {
        if (downloadZip != null) {
            String uid = downloadZip.getUid();

            if (uid != null && !zips.containsKey(uid)) {
                zips.put(uid, downloadZip);
            }
        }
    }

    public synchronized void cancelDownloadModules(String projectId, long projectTimestamp) {
        PSCDownloadZip downloadZip;
        // Iterates a copy because cancel() ends in removeDownloadZip, which removes from zips
        // during the loop. The lock is reentrant, so that nested call does not block.
        ArrayList<PSCDownloadZip> downloadZips = new ArrayList<>(zips.values());

        for (Iterator<PSCDownloadZip> iterator = downloadZips.iterator(); iterator.hasNext(); ) {
            downloadZip = iterator.next();

            // Only module zips are cancelled. The project id must match ignoring case and the
            // timestamp must match exactly, so a null id on either side never matches.
            if (!downloadZip.getIsProject()) {
                String downloadProjectId = downloadZip.getProjectId();
                long downloadProjectTimestamp = downloadZip.getProjectTimestamp();

                if (downloadProjectId != null && projectId != null && downloadProjectId.equalsIgnoreCase(projectId)
                        && downloadProjectTimestamp == projectTimestamp) {
                    downloadZip.cancel();
                }
            }
        }
    }

    public synchronized PSCDownloadZip getDownloadZip(String uid) {
        if (uid != null && zips.containsKey(uid))  {
            return zips.get(uid);
        }

        return null;
    }

    public synchronized void removeDownloadZip(PSCDownloadZip downloadZip) {
        if (downloadZip != null) {
            String uid = downloadZip.getUid();

            if (uid != null && zips.containsKey(uid)) {
                zips.remove(uid);
            }

            // clear() runs even when the zip was never registered or its uid is null, so the zip
            // passed in is always emptied.
            downloadZip.clear();
        }
    }
}
