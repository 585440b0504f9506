// Stand-in for the host's EnvelopeData: the envelope (_env record) a document is sent with, as the
// invoke state keeps it for the next publish or delivery. A plain holder.
package com.wm.app.b2b.server;

import com.wm.data.IData;

public class EnvelopeData {
	private final IData envelope;

	public EnvelopeData(IData envelope) {
		this.envelope = envelope;
	}

	public String toString() {
		return String.valueOf(envelope);
	}
}
