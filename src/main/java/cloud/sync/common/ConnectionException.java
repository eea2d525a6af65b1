package cloud.sync.common;

/**
 * A request to the cloud service failed.
 */
public class ConnectionException extends Exception {
	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
