package com.raldetra.print;

/**
 * Starts the backend stand-in once a test run, for every Robolectric sandbox, and points the app's
 * hosts at it through print.backend.origin, as the README's start command does.
 */
final class TestBackend {
    private TestBackend() {}

    static synchronized void start() throws Exception {
        if (System.getProperty("print.backend.origin") == null) {
            System.setProperty("print.backend.origin", backend.BackendServer.start(0).origin());
        }
    }
}
