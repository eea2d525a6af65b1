// Stand-in for the Live SDK auth client: sign-in succeeds at once and the session is kept in
// memory only (a new process starts signed out).
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class LiveAuthClient {
	private static LiveConnectSession storedSession;

	public LiveAuthClient(Context context, String clientId) {
		// Only null is refused here; the Live SDK's constructor also refuses an empty clientId.
		if (clientId == null) {
			throw new IllegalArgumentException("clientId is null");
		}
	}

	/** Signs in: stores a new session and tells the listener it is connected. */
	public void login(Activity activity, List<String> scopes, LiveAuthListener listener) {
		LiveConnectSession session = new LiveConnectSession(scopes);
		synchronized (LiveAuthClient.class) {
			storedSession = session;
		}
		if (listener != null) {
			listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
		}
	}

	/** The stored session, or null when not signed in. */
	public LiveConnectSession initializeSynchronous(List<String> scopes) throws LiveAuthException {
		synchronized (LiveAuthClient.class) {
			return storedSession;
		}
	}

	/** Signs out: drops the stored session. */
	public void logout(LiveAuthListener listener) {
		synchronized (LiveAuthClient.class) {
			storedSession = null;
		}
		if (listener != null) {
			listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
		}
	}
}
