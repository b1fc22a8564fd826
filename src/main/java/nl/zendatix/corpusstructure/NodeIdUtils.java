package nl.zendatix.corpusstructure;

/**
 * Node ids have the form MPI&lt;number&gt;#; a handle has the form prefix/name, and the handle of
 * a node is prefix/&lt;node id&gt;. PIDs are stored as hdl:prefix/name.
 */
public class NodeIdUtils {

    public static boolean isNodeId(String id) {
        return id != null && id.matches("MPI\\d+#");
    }

    public static String TONODEID(int node) {
        return "MPI" + node + "#";
    }

    public static int TOINT(String nodeId) {
        if (!isNodeId(nodeId)) throw new IllegalArgumentException("Not a node id: " + nodeId);
        return Integer.parseInt(nodeId.substring(3, nodeId.length() - 1));
    }

    /** The part before the first '/', or "" when there is none. */
    public static String handleToPrefix(String handle) {
        int slash = handle == null ? -1 : handle.indexOf('/');
        return slash == -1 ? "" : handle.substring(0, slash);
    }

    public static String nodeIdToHandle(String nodeId, String prefix) {
        return prefix + "/" + nodeId;
    }

    /** The node id held in a handle of the given prefix, or null. */
    public static String handleToNodeId(String handle, String prefix) {
        if (!handleToPrefix(handle).equals(prefix)) return null;
        String name = handle.substring(prefix.length() + 1);
        return isNodeId(name) ? name : null;
    }

    public static String nodeToHandle(int node, String prefix) {
        return nodeIdToHandle(TONODEID(node), prefix);
    }

    /** hdl:prefix/name for a PID given with or without hdl: or prefix; null stays null. */
    public static String formatPIDForStorage(String pid, String prefix) {
        if (pid == null) return null;
        String s = pid.trim();
        if (s.regionMatches(true, 0, "hdl:", 0, 4)) s = s.substring(4);
        while (s.startsWith("/")) s = s.substring(1);
        if (s.indexOf('/') == -1) s = prefix + "/" + s;
        return "hdl:" + s;
    }

    public static boolean arePIDsEqual(String pid1, String pid2) {
        if (pid1 == null || pid2 == null) return pid1 == pid2;
        String prefix = handleToPrefix(formatPIDForStorage(pid2, "").substring(4));
        return formatPIDForStorage(pid1, prefix).equalsIgnoreCase(formatPIDForStorage(pid2, prefix));
    }
}
