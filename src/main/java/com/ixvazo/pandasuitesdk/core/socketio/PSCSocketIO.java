/*
 * Wraps one socket.io client connection and keeps the sorted set of channels it is subscribed to.
 * The constructor connects at once, and each connect event sends one "register" event for every
 * channel in the set. Channels added while offline are therefore registered when the connection
 * comes up, while addChannel and removeChannel send single-channel register and unregister events
 * only when already connected. Outgoing payloads are maps serialized to a string by
 * PSCObjectMapperUtil and emitted as the event's one argument, and incoming "message" events go to
 * messageReceived, which subclasses override.
 */
package com.ixvazo.pandasuitesdk.core.socketio;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.TreeSet;

public class PSCSocketIO {

    /* CONSTANTS */
    private static final String SOCKET_IO_CHANNELS_KEY = "channels";
    protected static final String SOCKET_IO_CHANNEL_KEY = "channel";
    protected static final String SOCKET_IO_DATA_KEY = "data";
    private static final String SOCKET_IO_ECHO_EVENT = "echo";
    private static final String SOCKET_IO_MESSAGE_KEY = "message";
    private static final String SOCKET_IO_REGISTER_EVENT = "register";
    private static final String SOCKET_IO_UNREGISTER_EVENT = "unregister";

    /**
     * Building both singletons is what opens their connections, because fakeInit does nothing and
     * only forces getInstance to run.
     */
    public static void init() {
        PSCGlobalSocketIO.getInstance().fakeInit();
        PSCPopeyeSocketIO.getInstance().fakeInit();
    }

    public void fakeInit() {

    }

    /* Attributes */
    private Socket socket = null;
    /**
     * A TreeSet keeps channel names unique and sorted, so adding a channel that is already present
     * sends nothing.
     */
    private TreeSet<String> channels = new TreeSet<String>();

    public PSCSocketIO(String host) {
        if (host != null) {
            try {
                // Failures while creating or connecting the socket are only logged, which can
                // leave the socket null so that every later emit does nothing.
                this.socket = IO.socket(host);

                this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Sends the live set, so all channels known at connect time are registered
                        // in a single event.
                        registerChannels(channels);
                    }
                });

                this.socket.on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        messageReceived(args);
                    }
                });

                this.socket.connect();
            } catch (Exception ex) {
                PSCDebug.log().e(ex);
            }
        }
    }

    public void addChannel(String channel) {
        if (channel != null) {
            if (this.channels.contains(channel) == false) {
                this.channels.add(channel);

                if (isConnected()) {
                    this.registerChannel(channel);
                }
            }
        }
    }

    public void echoChannel(String channel, HashMap hashMap) {
        // The caller's map is serialized first and stored as a string under "message", so the
        // emitted payload carries it double-encoded, next to a one-element "channels" set.
        String message = PSCObjectMapperUtil.writeValueAsString(hashMap);

        if (message != null) {
            HashMap socketIOHashMap = new HashMap();
            TreeSet<String> channels = new TreeSet<String>();

            channels.add(channel);

            socketIOHashMap.put(SOCKET_IO_CHANNELS_KEY, channels);
            socketIOHashMap.put(SOCKET_IO_MESSAGE_KEY, message);

            this.emit(SOCKET_IO_ECHO_EVENT, socketIOHashMap);
        }
    }

    protected void emit(String event, HashMap hashMap) {
        if (this.socket != null) {
            String message = PSCObjectMapperUtil.writeValueAsString(hashMap);

            if (message != null) {
                this.socket.emit(event, message);
            }
        }
    }

    public boolean hasChannel(String channel) {
        boolean flag = false;

        if (channel != null) {
            flag = this.channels.contains(channel);
        }

        return flag;
    }

    public boolean isConnected() {
        boolean isConnected = false;

        if (this.socket != null) {
            isConnected = this.socket.connected();
        }

        return isConnected;
    }

    /**
     * Default hook for the message event, where args are the event's arguments and the subclasses
     * read them as a JSONObject at index 0.
     */
    protected void messageReceived(Object... args) {

    }

    public void removeChannel(String channel) {
        if (channel != null) {
            if (this.channels.contains(channel)) {
                // The channel is removed locally even while offline, and it is then simply left
                // out of the next connect-time registration.
                this.channels.remove(channel);

                if (isConnected()) {
                    this.unregisterChannel(channel);
                }
            }
        }
    }

    private void registerChannel(String channel) {
        if (channel != null) {
            TreeSet<String> channels = new TreeSet<String>();

            channels.add(channel);

            this.registerChannels(channels);
        }
    }

    private void registerChannels(TreeSet<String> channels) {
        // A null or empty set sends nothing, so a connect with no channels emits no register
        // event.
        if ((channels != null) && (channels.size() != 0)) {
            HashMap hashMap = new HashMap();

            hashMap.put(SOCKET_IO_CHANNELS_KEY, channels);

            this.emit(SOCKET_IO_REGISTER_EVENT, hashMap);
        }
    }

    private void unregisterChannel(String channel) {
        if (channel != null) {
            TreeSet<String> channels = new TreeSet<String>();

            channels.add(channel);

            this.unregisterChannels(channels);
        }
    }

    private void unregisterChannels(TreeSet<String> channels) {
        if ((channels != null) && (channels.size() != 0)) {
            HashMap hashMap = new HashMap();

            hashMap.put(SOCKET_IO_CHANNELS_KEY, channels);

            this.emit(SOCKET_IO_UNREGISTER_EVENT, hashMap);
        }
    }
}
