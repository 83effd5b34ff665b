// Stand-in for the native DNS-over-HTTPS tunnel library (gomobile bindings, served by no registry): only the members this project calls.
package backend;

/** The tunnel's resolver settings: reverse-DNS stores and address translation. */
public class DNSResolver {
    private boolean translate;
    private Object rdnsLocal;
    private Object rdnsRemote;

    public void translate(boolean on) { translate = on; }

    public void setRdnsLocal(Object a, Object b, Object c, Object d) { rdnsLocal = a; }

    public void setRdnsRemote(Object r) { rdnsRemote = r; }
}
