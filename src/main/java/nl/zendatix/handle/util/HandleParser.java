package nl.zendatix.handle.util;

import java.net.URI;

/**
 * Brings handle URIs into one form.
 */
public interface HandleParser {
    /** Returns the handle as a URI with the hdl: scheme. */
    URI prepareHandleWithHdlPrefix(URI handle);
}
