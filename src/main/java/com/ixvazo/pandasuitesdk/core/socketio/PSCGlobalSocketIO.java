/*
 * Connects the shared general socket and routes its incoming messages to publication and beacon
 * handling. The "data" field of each message is a JSON string that is parsed into a map, and its
 * "key" entry picks the handler: "update" hands the "publication" map to PSCPublicationsManager,
 * and "beacon" hands the nested "data" map to PSCBeaconManager. The host is set only inside the
 * Panda viewer.
 */
package com.ixvazo.pandasuitesdk.core.socketio;

import com.ixvazo.pandasuitesdk.core.misc.PSCBeaconManager;
import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationsManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PSCGlobalSocketIO extends PSCSocketIO {

    /* CONSTANTS */
    private static final String SOCKET_IO_BEACON_VALUE = "beacon";
    private static final String SOCKET_IO_KEY = "key";
    private static final String SOCKET_IO_PUBLICATION_KEY = "publication";
    private static final String SOCKET_IO_UPDATE_VALUE = "update";
    private static PSCGlobalSocketIO instance;

    public static PSCGlobalSocketIO getInstance() {
        if (instance == null) {
            // With no host the base constructor creates no socket, so outside the viewer this
            // instance never connects and receives no messages.
            String host = null;

            if (PSCApplicationUtil.isPandaViewer().booleanValue()) {
                host = PSCWebServices.PSC_HOST();
            }

            instance = new PSCGlobalSocketIO(host);
        }

        return instance;
    }

    public PSCGlobalSocketIO(String host) {
        super(host);
    }

    @Override
    protected void messageReceived(Object... args) {
        JSONObject jsonObject = (JSONObject) args[0];

        if (jsonObject != null) {
            String data = null;

            // getString throws when "data" is absent, which leaves data null so the message is
            // dropped.
            try {
                data = jsonObject.getString(SOCKET_IO_DATA_KEY);
            } catch (JSONException e) /* A missing data value is ignored. */ {
            }

            if (data != null) {
                // The string is parsed into a map such as {"key":"update","publication":{...}},
                // and a null result ends handling.
                LinkedHashMap hashMap = PSCObjectMapperUtil.readValue(data, LinkedHashMap.class);

                if (hashMap != null) {
                    String key = (String) hashMap.get(SOCKET_IO_KEY);

                    if (key != null) {
                        // Keys other than "update" and "beacon" are ignored.
                        if (key.equals(SOCKET_IO_UPDATE_VALUE)) {
                            LinkedHashMap publicationDictionary = (LinkedHashMap) hashMap.get(SOCKET_IO_PUBLICATION_KEY);

                            if (publicationDictionary != null) {
                                PSCPublicationsManager.getInstance().didReceivedPublicationDataUpdate(publicationDictionary);
                            }
                        } else if (key.equals(SOCKET_IO_BEACON_VALUE)) {
                            PSCBeaconManager.getInstance().didReceivedBeaconDataUpdate((HashMap) hashMap.get(SOCKET_IO_DATA_KEY));
                        }
                    }
                }
            }
        }
    }
}
