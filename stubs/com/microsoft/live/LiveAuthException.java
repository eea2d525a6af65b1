// Stand-in for the Live SDK's sign-in exception: an error code, its description and an error URI.
package com.microsoft.live;

public class LiveAuthException extends Exception {
	private final String error;
	private final String errorUri;

	public LiveAuthException(String error, String description, String errorUri) {
		super(description);
		this.error = error;
		this.errorUri = errorUri;
	}

	/** The error code, e.g. "access_denied". */
	public String getError() {
		return error;
	}

	/** The error URI, may be null. */
	public String getErrorUri() {
		return errorUri;
	}
}
