package com.drabetix.clapplib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Starts the stand-in for the app's servers (stubs/server, see stubs/README.md) unless it already
 * answers. It is left running for the following tests; .ci/run and the README command stop it.
 */
public final class StubSite {
    private StubSite() {
    }

    public static void start() throws Exception {
        Process process = new ProcessBuilder("bash", "stubs/server/start.sh").redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        if (process.waitFor() != 0) {
            throw new IllegalStateException("stubs/server/start.sh failed: " + output);
        }
    }
}
