/*
 * Receives channel messages: the raw message, then a success, error or progress notice.
 */
package com.ixvazo.pandasuitesdk.core.socketio.callback;

public interface IPSCSocketIOCallback {
    public void onErrorMessage(String channel);
    public void onMessage(Object... args);
    public void onProgressMessage(String channel, String message);
    public void onSuccessMessage(String channel);
}
