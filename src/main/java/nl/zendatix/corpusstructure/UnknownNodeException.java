package nl.zendatix.corpusstructure;

/** A node or handle that the archive does not hold. */
public class UnknownNodeException extends RuntimeException {
    public UnknownNodeException(String message) {
        super(message);
    }
}
