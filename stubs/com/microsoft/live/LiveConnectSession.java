// Stand-in for the Live SDK's connect session: what a sign-in gives and LiveConnectClient's
// calls are made with.
package com.microsoft.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LiveConnectSession {
	/**
	 * Only scopes; the SDK's session also holds tokens.
	 */
	private final List<String> scopes;

	LiveConnectSession(List<String> scopes) {
		this.scopes = Collections.unmodifiableList(new ArrayList<String>(scopes));
	}

	@Override
	public String toString() {
		return "LiveConnectSession[scopes=" + scopes + "]";
	}
}
