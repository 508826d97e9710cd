package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.pool.IPSCPoolObject;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries synchronised properties between objects. Links map a source object id to its
 * properties and, for each, the ids of the objects that follow it: {"source": {"time": ["a"]}}.
 * Objects listed in the reverse map take the mirrored value (100 - value).
 */
public class PSCSynchroListenerView extends PSCPObjectView {
    /**
     * Raw maps, as read from project data.
     */
    private HashMap links = new HashMap();
    private HashMap objectsReverse = new HashMap();

    public PSCSynchroListenerView(Context context) {
        super(context);
    }

    /**
     * Keeps the links and tells each source object that is already registered which of its
     * properties are synchronised.
     */
    public void setLinks(HashMap links) {
        // Null becomes an empty map, so the lookups below never see null.
        this.links = links == null ? new HashMap() : links;
        // Without a manager, the links are kept but no source is told.
        if (manager == null) {
            return;
        }
        for (Object entry : this.links.entrySet()) {
            Map.Entry link = (Map.Entry) entry;
            IPSCPoolObject source = manager.getView((String) link.getKey());
            // A source not registered yet, or without a syncable, is skipped.
            if (source instanceof IPSCSyncableView && ((IPSCSyncableView) source).getSyncable() != null) {
                HashMap<String, Boolean> properties = new HashMap<>();
                // Every linked property is marked true; the target lists are not read here.
                for (Object property : ((HashMap) link.getValue()).keySet()) {
                    properties.put((String) property, true);
                }
                ((IPSCSyncableView) source).getSyncable().setSynchronisableProperties(properties);
            }
        }
    }

    public void setObjectsReverse(HashMap objectsReverse) {
        this.objectsReverse = objectsReverse == null ? new HashMap() : objectsReverse;
    }

    /**
     * A source object changed property to value (0 to 100): each linked object takes it.
     */
    public void onObjectSynced(IPSCPoolObject source, String property, float value, boolean fromParent) {
        HashMap properties = (HashMap) links.get(source.getProxyId());
        // A property with no list of targets, or no manager, sends nothing.
        if (properties == null || !(properties.get(property) instanceof ArrayList) || manager == null) {
            return;
        }
        for (Object targetId : (ArrayList) properties.get(property)) {
            IPSCPoolObject target = manager.getView((String) targetId);
            // A source listed among its own targets is skipped, so it never syncs itself.
            if (target instanceof IPSCSyncableView && target != source) {
                // Only Boolean.TRUE for the target id reverses the value; 30 becomes 70.
                float targetValue = Boolean.TRUE.equals(objectsReverse.get(targetId)) ? 100 - value : value;
                ((IPSCSyncableView) target).synchronize(property, targetValue, fromParent);
            }
        }
    }
}
