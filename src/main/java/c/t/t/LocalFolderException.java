package c.t.t;

/**
 * A local folder could not be created or written.
 */
public class LocalFolderException extends Exception {
    public LocalFolderException(String message) {
        super(message);
    }
}
