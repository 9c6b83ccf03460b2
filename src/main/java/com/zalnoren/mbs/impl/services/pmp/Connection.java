/*
 * Runs the client side of a session. The constructor starts the reader thread, reads the server's
 * opening reply for the session ID, and then starts this thread to deliver events. Requests go out
 * through call, which sends a frame and reads the matching reply from the frames the reader
 * queues. Listener changes and incoming events share one queue, so only this thread touches the
 * listener table, and it applies them in arrival order.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.mbs.services.pmp.PMPException;
import com.zalnoren.mbs.services.pmp.RemoteObject;
import com.zalnoren.util.event.EventListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The client end of a session; this thread hands the events to the listeners.
 */

class Connection extends Thread {
	PMPSessionThread reader;
	boolean connected = true;
	private PMPInputStream pis;
	/**
	 * Holds pending PMPEvents in arrival order, and is also the monitor that post, close and run
	 * wait and notify on.
	 */
	private Vector events = new Vector();
	/**
	 * Maps an event type to a Vector of listeners; only run reads or changes it.
	 */
	private Hashtable listeners = new Hashtable();

	Connection(PMPSessionThread reader) throws Exception {
		super("PMP Events " + reader.getURI());
		this.reader = reader;
		// Set before reader.start() because the reader posts events to conn and closes it when the
		// socket ends.
		reader.conn = this;
		pis = new PMPInputStream(reader);
		reader.start();
		Object[] first = (Object[]) pis.readReply();
		reader.sessionID = (String) first[0];
		reader.isSessionEqual = ((Boolean) first[1]).booleanValue();
		setDaemon(true);
		start();
	}

	Object call(byte kind, Object[] args) throws PMPException {
		// Locking pis keeps one request in flight, so the next reply read is the one for this
		// request.
		synchronized (pis) {
			try {
				reader.send(kind, args);
				return pis.readReply();
			} catch (PMPException exc) {
				throw exc;
			} catch (Exception exc) {
				if (pis.timedout) {
					disconnect("Timedout");
				}
				throw new PMPException(exc.toString(), exc);
			}
		}
	}

	RemoteObject getReference(String clazz, String filter, ConnectionWrapper w) throws PMPException {
		return getReference(clazz, filter, -1, w);
	}

	RemoteObject getReference(String clazz, String filter, long bid, ConnectionWrapper w) throws PMPException {
		Integer id = (Integer) call(PMPSessionThread.GET_REFERENCE, new Object[] {clazz, filter, Long.valueOf(bid)});
		return new RemoteObjectImpl(w, id.intValue());
	}

	void disconnect(String message) {
		try {
			reader.send(PMPSessionThread.DISCONNECT, new Object[] {message});
		} catch (Exception exc) {
		}
		reader.close();
	}

	void addEventListener(EventListener el, String[] types) {
		listen(el, types, true);
	}

	void removeEventListener(EventListener el, String[] types) {
		listen(el, types, false);
	}

	/**
	 * The change is posted to the local queue before the server is told, so the listener is in
	 * place ahead of any event of these types the server sends afterwards; a failed server call is
	 * ignored.
	 */
	private void listen(EventListener el, String[] types, boolean add) {
		for (int i = 0; i < types.length; i++) {
			post(new PMPEvent(el, add, types[i]));
		}
		try {
			call(add ? PMPSessionThread.ADD : PMPSessionThread.REMOVE, new Object[] {types});
		} catch (PMPException exc) {
		}
	}

	void post(PMPEvent event) {
		synchronized (events) {
			events.addElement(event);
			events.notify();
		}
	}

	void close() {
		synchronized (events) {
			connected = false;
			events.notify();
		}
	}

	public void run() {
		PMPEvent e;
		Vector v;
		while (true) {
			synchronized (events) {
				while (events.size() == 0) {
					if (!connected) {
						return;
					}
					try {
						events.wait();
					} catch (InterruptedException exc) {
						return;
					}
				}
				e = (PMPEvent) events.elementAt(0);
				events.removeElementAt(0);
			}
			v = (Vector) listeners.get(e.eventType);
			// Type 6 adds e.l to the list for e.eventType, creating the list on first use, and
			// type 7 removes it; any other event goes to each listener of its type.
			if (e.evType == 6) {
				if (v == null) {
					listeners.put(e.eventType, v = new Vector());
				}
				v.addElement(e.l);
			} else if (v != null && e.evType == 7) {
				v.removeElement(e.l);
			} else if (v != null) {
				for (int i = 0; i < v.size(); i++) {
					// Delivery runs on this thread, not on the reader, so a listener may make
					// remote calls while the reader stays free to read their replies. A listener's
					// exception is dropped so the rest still get the event.
					try {
						((EventListener) v.elementAt(i)).event(e.eventType, e.event);
					} catch (Throwable th) {
					}
				}
			}
		}
	}
}
