// Stand-in for the Live SDK's sign-in listener: told the outcome of LiveAuthClient's sign-in.
package com.microsoft.live;

public interface LiveAuthListener {
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException error, Object userState);
}
