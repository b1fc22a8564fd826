/*
 * Normalises a handle URI to the form hdl:prefix/name, adding the configured prefix when the input
 * carries only a name.
 */
package nl.zendatix.handle.util.implementation;

import java.net.URI;

import nl.zendatix.handle.util.HandleParser;

/**
 * Turns hdl:, http proxy and bare handles into hdl:prefix/name; a bare name gets the prefix.
 */
public class HandleParserImpl implements HandleParser {
    private final String prefix;

    public HandleParserImpl(String prefix) {
        this.prefix = prefix;
    }

    public URI prepareHandleWithHdlPrefix(URI handle) {
        String s = handle.toString();
        if (s.startsWith("hdl:")) {
            s = s.substring(4);
        } else if (handle.getScheme() != null && handle.getPath() != null) {
            s = handle.getPath();
        }
        while (s.startsWith("/")) s = s.substring(1);
        if (s.indexOf('/') == -1 && prefix != null) s = prefix + "/" + s;
        return URI.create("hdl:" + s);
    }
}
