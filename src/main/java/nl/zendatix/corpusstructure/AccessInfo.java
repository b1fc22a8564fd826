package nl.zendatix.corpusstructure;

/**
 * Creator, owner and the read and write rights of an archive object. Rights are lists of user
 * names separated by spaces, commas or semicolons; "everybody" or "*" grants everyone.
 */
public class AccessInfo {
    private final String creator;
    private final String owner;
    private final String readRights;
    private final String writeRights;

    public AccessInfo(String creator, String owner, String readRights, String writeRights) {
        this.creator = creator;
        this.owner = owner;
        this.readRights = readRights;
        this.writeRights = writeRights;
    }

    public String getCreator() { return creator; }
    public String getOwner() { return owner; }
    public String getReadRights() { return readRights; }
    public String getWriteRights() { return writeRights; }

    public boolean hasReadAccess(String user) {
        if (user != null && (user.equals(owner) || user.equals(creator))) return true;
        if (readRights == null) return false;
        for (String r : readRights.split("[\\s,;]+")) {
            if (r.equals("*") || r.equalsIgnoreCase("everybody") || r.equals(user)) return true;
        }
        return false;
    }
}
