// Stand-in for the Live SDK's session status (connected or not).
package com.microsoft.live;

public enum LiveStatus {
	CONNECTED,
	NOT_CONNECTED,
	UNKNOWN
}
