// Stand-in for the host's HttpInputStream: the body of an HTTP request that a REST resource reads
// (the host puts it in the pipeline as "contentStream").
package com.wm.net;

import java.io.FilterInputStream;
import java.io.InputStream;

public class HttpInputStream extends FilterInputStream {
	public HttpInputStream(InputStream body) {
		super(body);
	}
}
