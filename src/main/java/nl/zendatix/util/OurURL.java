/*
 * Wraps one java.net.URL, fixed at construction, and forwards URL calls to it so archive code can
 * pass its own type around. Equality and hashing rest on the URL's string form.
 */
package nl.zendatix.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The URL type of the archive code: a java.net.URL, which is final, held and handed on.
 */
public class OurURL {
    private final URL url;

    public OurURL(String spec) throws MalformedURLException {
        url = new URL(spec);
    }

    /** Resolves spec relative to base. */
    public OurURL(OurURL base, String spec) throws MalformedURLException {
        // Uses standard URL resolution: base file:/x/imdi/session.imdi with media/market.wav gives
        // file:/x/imdi/media/market.wav.
        url = new URL(base.url, spec);
    }

    public OurURL(URL url) {
        this.url = url;
    }

    public URLConnection openConnection() throws IOException {
        return url.openConnection();
    }

    public InputStream openStream() throws IOException {
        return url.openStream();
    }

    public String getFile() {
        return url.getFile();
    }

    public String getPath() {
        return url.getPath();
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    public boolean sameFile(OurURL other) {
        // A null argument gives false; otherwise URL.sameFile compares every part except the
        // fragment.
        return other != null && url.sameFile(other.url);
    }

    @Override
    public boolean equals(Object o) {
        // Compares string forms, so no host lookup is done as URL.equals may do. hashCode uses the
        // same string, which keeps the two consistent.
        return o instanceof OurURL && url.toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return url.toString().hashCode();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
