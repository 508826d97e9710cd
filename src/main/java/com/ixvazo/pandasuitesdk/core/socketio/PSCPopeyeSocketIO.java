/*
 * Connects to the Popeye host and delivers each message to the callback registered for that
 * message's channel. addChannel records the callback before the base class registers the channel
 * with the server, and removeChannel drops it before unregistering. For a matching channel,
 * onMessage receives the whole JSON object first, and then the "data" string chooses between
 * onSuccessMessage for "success", onErrorMessage for "failure", and onProgressMessage with the
 * text for anything else.
 */
package com.ixvazo.pandasuitesdk.core.socketio;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.socketio.callback.PSCSocketIOCallback;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PSCPopeyeSocketIO extends PSCSocketIO {
    private static final String SOCKET_IO_FAILURE_KEY = "failure";
    private static final String SOCKET_IO_SUCCESS_KEY = "success";
    private static PSCPopeyeSocketIO instance;

    public static PSCPopeyeSocketIO getInstance() {
        if (instance == null) {
            instance = new PSCPopeyeSocketIO(PSCWebServices.PSC_POPEYE_HOST());
        }

        return instance;
    }

    /* Attributes */
    private HashMap<String, PSCSocketIOCallback> callbacks = null;

    public PSCPopeyeSocketIO(String host) {
        super(host);

        this.callbacks = new HashMap<String, PSCSocketIOCallback>();
    }

    public void addChannel(String channel, PSCSocketIOCallback callback) {
        if (channel != null) {
            // The first callback for a channel stays in place, and adding the channel again does
            // not replace it, though the base call below still runs.
            if (this.callbacks.containsKey(channel) == false) {
                this.callbacks.put(channel, callback);
            }
        }

        super.addChannel(channel);
    }

    @Override
    protected void messageReceived(Object... args) {
        JSONObject jsonObject = (JSONObject) args[0];

        if (jsonObject != null) {
            try {
                // Both fields are read before any dispatch, so a missing channel or data throws
                // and no callback method is called.
                String channel = jsonObject.getString(SOCKET_IO_CHANNEL_KEY);
                String data = jsonObject.getString(SOCKET_IO_DATA_KEY);

                PSCDebug.log().d(jsonObject);

                PSCSocketIOCallback callback = this.callbacks.get(channel);

                if (callback != null) {
                    callback.onMessage(jsonObject);

                    if ((data.equals(SOCKET_IO_SUCCESS_KEY)) || (data.equals(SOCKET_IO_FAILURE_KEY))) {
                        if (data.equals(SOCKET_IO_SUCCESS_KEY)) {
                            callback.onSuccessMessage(channel);
                        } else if (data.equals(SOCKET_IO_FAILURE_KEY)) {
                            callback.onErrorMessage(channel);
                        }
                    } else {
                        // For example, data "42%" on channel "job" calls onProgressMessage("job",
                        // "42%").
                        callback.onProgressMessage(channel, data);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeChannel(String channel) {
        if (channel != null) {
            if (this.callbacks.containsKey(channel)) {
                this.callbacks.remove(channel);
            }
        }

        super.removeChannel(channel);
    }
}
