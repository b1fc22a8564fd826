package nl.zendatix.bcarchive.spider;

import nl.zendatix.util.OurURL;

/**
 * Minimal class for IMDI nodes. Encapsulates the information required by the
 * session harvester.
 */
public class IMDINode {

    // Stored node attributes
    private OurURL url;
    private String path;
    private String format;
    private String urid;

    // Uses the default format (Unknown) and no urid
    public IMDINode(OurURL url, String path) {
        // The two-argument form stores the format "Unknown" and no handle.
        this(url,path,"Unknown",null);
    }

    // This uses the given format instead of the default value (Unknown)
    public IMDINode(OurURL url,
                    String path, String format, String urid) {
        // The URL may be null when only a handle was given. The path is the dotted context string
        // built while parsing.
        this.url = url;
        this.path = path;
        this.format = format;
        this.urid = urid;
    }

    public OurURL getURL() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getFormat() {
        return format;
    }

    public String getURID() {
        return urid;
    }
}
