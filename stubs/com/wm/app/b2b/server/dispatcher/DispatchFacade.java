// Stand-in for the host's DispatchFacade: hands a document to the host's messaging, published to
// every subscriber or delivered to one client. Nothing is sent: each call is kept in memory
// (dispatched(), with the envelope the current invoke state holds) and written to the host's log
// (standard error) as a [publish] or [deliver] line. With the setting dispatcher.connected=false
// the messaging is down and each call fails with a CommException; a call without a document
// (null) fails the same way, as there is nothing to send.
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.HostSettings;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DispatchFacade {
	/** One document handed on: publish or deliver, its type, the client (deliver only), the envelope and the document. */
	public static final class Dispatched {
		public final String kind;
		public final NSName docType;
		public final String clientID;
		public final EnvelopeData envelope;
		public final IData document;

		Dispatched(String kind, NSName docType, String clientID, IData document) {
			this.kind = kind;
			this.docType = docType;
			this.clientID = clientID;
			this.envelope = InvokeState.getCurrentState().getEnvelopeData();
			this.document = document;
		}

		public String toString() {
			return kind + " " + docType + (clientID == null ? "" : " to " + clientID) + (envelope == null ? "" : " envelope " + envelope)
					+ " " + document;
		}
	}

	private static final List<Dispatched> DISPATCHED = Collections.synchronizedList(new ArrayList<>());

	public static void publish(NSName docType, IData document, boolean local, boolean waitForReply) throws CommException {
		dispatch(new Dispatched("publish", docType, null, document));
	}

	public static void deliver(NSName docType, IData document, String clientID, boolean waitForReply) throws CommException {
		dispatch(new Dispatched("deliver", docType, clientID, document));
	}

	private static void dispatch(Dispatched d) throws CommException {
		if ("false".equals(HostSettings.get("dispatcher.connected", "true")))
			throw new CommException("the messaging is not connected: " + d.kind + " " + d.docType);
		if (d.document == null)
			throw new CommException("no document to " + d.kind + ": " + d.docType);
		DISPATCHED.add(d);
		System.err.println("[" + d.kind + "] " + d);
	}

	/** The documents published or delivered so far. */
	public static List<Dispatched> dispatched() {
		return new ArrayList<>(DISPATCHED);
	}

	public static void clear() {
		DISPATCHED.clear();
	}
}
