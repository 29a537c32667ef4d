/*
 * The backend stand-in's Reports endpoints.
 */
package backend;

final class Reports {
    private Reports() {}

    static void register(BackendServer server) {
    }
}
