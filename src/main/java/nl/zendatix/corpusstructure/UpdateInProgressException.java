package nl.zendatix.corpusstructure;

/** A write to the archive objects that could not be done. */
public class UpdateInProgressException extends Exception {
    public UpdateInProgressException(String message) {
        super(message);
    }
}
