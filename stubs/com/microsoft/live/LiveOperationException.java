// Stand-in for the Live SDK's REST exception, thrown by LiveConnectClient when a call cannot be made at all.
package com.microsoft.live;

public class LiveOperationException extends Exception {
	public LiveOperationException(String message) {
		super(message);
	}

	public LiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
