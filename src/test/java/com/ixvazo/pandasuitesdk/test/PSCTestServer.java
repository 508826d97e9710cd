package com.ixvazo.pandasuitesdk.test;

import com.ixvazo.pandasuitesdk.BuildConfig;
import com.ixvazo.pandasuitesdk.stubserver.PSCStubServer;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The backend stand-in, started once per test run on the port the host's BuildConfig names, over a
 * copy of the sample data (tests may change that copy).
 */
public final class PSCTestServer {
    private static PSCStubServer server;
    private static File data;

    private PSCTestServer() {
    }

    /**
     * The running server, with its data set back to the sample.
     */
    public static synchronized PSCStubServer get() {
        try {
            // The temporary folder is made once per run. Later copies overwrite the sample files
            // but leave any file a test added.
            if (data == null) {
                data = Files.createTempDirectory("psc-stub-data").toFile();
            }
            FileUtils.copyDirectory(new File("stubs/server/data"), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Started once. Later calls only reset the data.
        if (server == null) {
            String host = BuildConfig.PSC_HOST;
            server = new PSCStubServer(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)), data);
            server.start();
        }
        return server;
    }

    public static File data() {
        return data;
    }
}
