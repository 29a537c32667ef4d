/*
 * The backend stand-in's Coins endpoints.
 */
package backend;

final class Coins {
    private Coins() {}

    static void register(BackendServer server) {
    }
}
