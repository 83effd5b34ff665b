// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package bd;

/** Told by the tunnel about each domain the DoH server blocked. */
public interface DoHEventsHandler {
    void onBlockDomain(ParentalQuery parentalQuery);
}
