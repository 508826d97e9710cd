/*
 * Gives every callback method an empty body, so a listener can extend it and override only the
 * notices it needs.
 */
package com.ixvazo.pandasuitesdk.core.socketio.callback;

public class PSCSocketIOCallback implements IPSCSocketIOCallback{
    @Override
    public void onErrorMessage(String channel) {

    }

    @Override
    public void onMessage(Object... args) {

    }

    @Override
    public void onProgressMessage(String channel, String message) {

    }

    @Override
    public void onSuccessMessage(String channel) {

    }
}
