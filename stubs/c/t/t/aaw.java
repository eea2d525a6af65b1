// Stand-in for the Live SDK's REST exception, thrown by aal when a call cannot be made at all.
package c.t.t;

public class aaw extends Exception {
	public aaw(String message) {
		super(message);
	}

	public aaw(String message, Throwable cause) {
		super(message, cause);
	}
}
