// Stand-in for the Live SDK's download result: the stream of the file's content.
package com.microsoft.live;

import java.io.InputStream;

public class LiveDownloadOperation {
	private final InputStream stream;

	LiveDownloadOperation(InputStream stream) {
		this.stream = stream;
	}

	public InputStream getStream() {
		return stream;
	}
}
