// Stand-in for the Live SDK auth client: sign-in succeeds at once and the session is kept in
// memory only (a new process starts signed out).
package c.t.t;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class aac {
	private static aap storedSession;

	public aac(Context context, String clientId) {
		if (clientId == null) {
			throw new IllegalArgumentException("clientId is null");
		}
	}

	/** Signs in: stores a new session and tells the listener it is connected. */
	public void a(Activity activity, List<String> scopes, aak listener) {
		aap session = new aap(scopes);
		synchronized (aac.class) {
			storedSession = session;
		}
		if (listener != null) {
			listener.a(aay.CONNECTED, session, null);
		}
	}

	/** The stored session, or null when not signed in. */
	public aap a(List<String> scopes) throws aaj {
		synchronized (aac.class) {
			return storedSession;
		}
	}

	/** Signs out: drops the stored session. */
	public void a(aak listener) {
		synchronized (aac.class) {
			storedSession = null;
		}
		if (listener != null) {
			listener.a(aay.NOT_CONNECTED, null, null);
		}
	}
}
