/*
 * The backend stand-in's Invitations endpoints.
 */
package backend;

final class Invitations {
    private Invitations() {}

    static void register(BackendServer server) {
    }
}
