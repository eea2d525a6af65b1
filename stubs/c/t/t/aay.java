// Stand-in for the Live SDK's session status (connected or not).
package c.t.t;

public enum aay {
	CONNECTED,
	NOT_CONNECTED,
	UNKNOWN
}
