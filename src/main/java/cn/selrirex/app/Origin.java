/*
 * A value type for comparing the scheme, host and port of URLs. equals and hashCode use all three
 * fields, and toString renders the origin as a URL prefix.
 */
package cn.selrirex.app;

/** Scheme/host/effective-port value used for security policy matching. */
public final class Origin {
    public final String scheme;
    public final String host;
    public final int port;

    public Origin(String scheme, String host, int port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    public final boolean hasValidOrigin() {
        // An empty host or a negative port, such as -1, fails.
        return host != null && !host.isEmpty() && port >= 0;
    }

    @Override public final boolean equals(Object value) {
        if (!(value instanceof Origin)) { return false; }
        Origin other = (Origin) value;
        // A null host never matches, not even another null host; a null scheme makes the call
        // throw.
        return scheme.equals(other.scheme) && host != null && host.equals(other.host) && port == other.port;
    }

    @Override public final int hashCode() { return (scheme + "://" + host + ":" + port).hashCode(); }

    @Override public final String toString() {
        String formattedHost = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
        boolean defaultPort = ("https".equals(scheme) && port == 443) || ("http".equals(scheme) && port == 80);
        return scheme + "://" + formattedHost + (defaultPort ? "" : ":" + port);
    }
}
