package com.ixvazo.pandasuitesdk;

/**
 * The example host's build settings, read by the SDK through PSCBuildConfigUtil. Under Robolectric
 * the host app runs with the SDK's manifest, so its BuildConfig sits in that package. The backend
 * is the stand-in server on this machine, at the port the system property "psc.stub.port" gives
 * (a free port is taken, and recorded in the property, when none is given).
 */
public final class BuildConfig {
    public static final String PSC_HOST = "http://127.0.0.1:" + port();
    public static final String PSC_DATA_HOST = PSC_HOST + "/data";
    /** The stand-in server carries the Socket.IO channels (global and Popeye) on the same port. */
    public static final String PSC_POPEYE_HOST = PSC_HOST;
    public static final Boolean IS_PANDA_VIEWER = Boolean.getBoolean("psc.panda.viewer");

    private static synchronized String port() {
        if (System.getProperty("psc.stub.port") == null) {
            System.setProperty("psc.stub.port", String.valueOf(freePort()));
        }
        return System.getProperty("psc.stub.port");
    }

    private static int freePort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
