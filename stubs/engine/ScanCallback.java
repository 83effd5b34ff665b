// Stand-in for the native scan engine's callback interface (vendor SDK, served by no registry).
package engine;

public interface ScanCallback {
    /** Cloud queries of the engine; one answer per request. */
    byte[][] queryBatch(byte[][] requestsInfo, byte[] token);

    /** One JSON result {"path": ..., "verdict": {"code": ..., "message": ...}} per scanned file. */
    void reportResult(byte[] result);

    void scanProgress(String scanId, String currentFile, int progressPercent);
}
