// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package bd;

/** Asked by the tunnel for another DoH server when the current one fails. */
public interface TunnelUrlManager {
    /** The next server host, or null once every server was tried. */
    String nextServer();
}
