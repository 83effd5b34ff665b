// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package bd;

/**
 * One DNS query as the tunnel reports it. The byte fields hold the raw texts of the resolver's
 * answer ("name:hexvalue" for decision maker, blocked reason and status, "0x..." for categories);
 * each *Len is the length of its field.
 */
public class ParentalQuery {
    private byte[] domain;
    private byte[] decisionMaker;
    private byte[] blockedReason;
    private byte[] status;
    private byte[] categories;
    private byte[] ips;
    private boolean onFallback;

    public byte[] getDomain() { return domain; }
    public void setDomain(byte[] v) { domain = v; }
    public byte[] getDecisionMaker() { return decisionMaker; }
    public void setDecisionMaker(byte[] v) { decisionMaker = v; }
    public long getDecisionMakerLen() { return decisionMaker == null ? 0 : decisionMaker.length; }
    public byte[] getBlockedReason() { return blockedReason; }
    public void setBlockedReason(byte[] v) { blockedReason = v; }
    public long getBlockedReasonLen() { return blockedReason == null ? 0 : blockedReason.length; }
    public byte[] getStatus() { return status; }
    public void setStatus(byte[] v) { status = v; }
    public long getStatusLen() { return status == null ? 0 : status.length; }
    public byte[] getCategories() { return categories; }
    public void setCategories(byte[] v) { categories = v; }
    public long getCategoriesLen() { return categories == null ? 0 : categories.length; }
    /** The answer's addresses as comma-separated text. */
    public byte[] getIPs() { return ips; }
    public void setIPs(byte[] v) { ips = v; }
    /** True when the answer came from the fallback resolver rather than the DoH server. */
    public boolean getOnFallback() { return onFallback; }
    public void setOnFallback(boolean v) { onFallback = v; }
}
