// Stand-in for the Live SDK's download result: the stream of the file's content.
package c.t.t;

import java.io.InputStream;

public class aar {
	private final InputStream stream;

	aar(InputStream stream) {
		this.stream = stream;
	}

	public InputStream a() {
		return stream;
	}
}
