// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package intra;

/** Callbacks from the tunnel to the app. */
public interface Bridge {
    /** Keeps the socket with this descriptor out of the VPN, so the tunnel's own traffic bypasses it. */
    boolean protect(long fd);
}
