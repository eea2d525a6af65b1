// Stand-in for the Live SDK's connect session: what a sign-in gives and aal's calls are made with.
package c.t.t;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class aap {
	private final List<String> scopes;

	aap(List<String> scopes) {
		this.scopes = Collections.unmodifiableList(new ArrayList<String>(scopes));
	}

	@Override
	public String toString() {
		return "aap[scopes=" + scopes + "]";
	}
}
