// Stand-in for the Live SDK's sign-in listener: told the outcome of aac's sign-in.
package c.t.t;

public interface aak {
	void a(aay status, aap session, Object userState);

	void a(aaj error, Object userState);
}
