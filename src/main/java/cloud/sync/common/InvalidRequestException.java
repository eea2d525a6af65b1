package cloud.sync.common;

/**
 * The service refused a request for one file, such as a name it does not allow. The caller
 * logs it and skips that file.
 */
public class InvalidRequestException extends ConnectionException {
	public InvalidRequestException(String message) {
		super(message);
	}
}
