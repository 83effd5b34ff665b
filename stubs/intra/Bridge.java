// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package intra;

/** Callbacks from the tunnel to the app. */
public interface Bridge {
    /** Keeps the socket with this descriptor out of the VPN, so the tunnel's own traffic bypasses it. */
    boolean protect(long fd);

    /** True when the user whitelisted the domain (no trailing dot): the tunnel then does not block it. */
    boolean isWhitelisted(String domain);
}
