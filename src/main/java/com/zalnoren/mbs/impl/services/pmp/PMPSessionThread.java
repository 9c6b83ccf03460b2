/*
 * Carries one TCP session as length-prefixed frames, each a kind byte followed by values. A server
 * session first sends its ID, then answers each request in order with a REPLY or ERROR frame.
 * Requests look up services, call their methods by reflection, or change the event types the
 * client listens for. A client session posts EVENT frames to its Connection and queues every other
 * frame for the caller waiting in Connection.call.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.mbs.services.pmp.PMPException;
import com.zalnoren.util.io.Remote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;

import org.osgi.framework.ServiceReference;

/**
 * One end of a session: reads the frames of its socket. At the server it
 * serves the requests; at the client it queues the replies and posts the events.
 */

class PMPSessionThread extends Thread {
	/* frame kinds: server to client */
	static final byte REPLY = 0, ERROR = 1, EVENT = 2;
	/* frame kinds: client to server */
	static final byte GET_REFERENCE = 3, INVOKE = 4, ADD = 5, REMOVE = 6, DISCONNECT = 7;

	/**
	 * On the client these are filled from the server's opening reply by the Connection
	 * constructor.
	 */
	String sessionID;
	boolean isSessionEqual;
	boolean running = true;
	Vector queue = new Vector();
	Connection conn;
	private PMPServiceImpl server;
	private String uri;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	/* server: the objects referenced in this session and the event types listened for */
	private Vector objects = new Vector();
	/**
	 * Holds a type once for each ADD that named it, so each REMOVE drops only one copy.
	 */
	Vector types = new Vector();

	PMPSessionThread(Socket socket, PMPServiceImpl server, String uri) throws IOException {
		super("PMP Session " + uri);
		this.socket = socket;
		this.server = server;
		this.uri = uri;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		setDaemon(true);
	}

	String getURI() {
		return uri;
	}

	static byte[] frame(byte kind, Object[] values) throws Exception {
		PMPOutputStream pos = new PMPOutputStream();
		pos.writeByte(kind);
		for (int i = 0; i < values.length; i++) {
			pos.writeValue(values[i]);
		}
		return pos.toByteArray();
	}

	void send(byte kind, Object[] values) throws Exception {
		send(frame(kind, values));
	}

	void send(byte[] frame) throws IOException {
		// Replies and event broadcasts from other threads share this stream, so each frame is
		// written whole under the lock.
		synchronized (out) {
			out.writeInt(frame.length);
			out.write(frame);
			out.flush();
		}
	}

	public void run() {
		try {
			if (server != null) {
				sessionID = uri;
				// The opening reply is a single array value, [ID, TRUE], which the Connection
				// constructor unpacks.
				send(REPLY, new Object[] {new Object[] {sessionID, Boolean.TRUE}});
			}
			while (running) {
				// Blocks until a frame arrives or close shuts the socket; closing makes the read
				// throw and leaves the loop.
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				if (server != null) {
					serve(new PMPInputStream(frame));
				} else if (frame[0] == EVENT) {
					PMPInputStream pis = new PMPInputStream(frame);
					// Skips the kind byte; the two values that follow are the event type and the
					// event.
					pis.readByte();
					conn.post(new PMPEvent((String) pis.readValue(), pis.readValue()));
				} else {
					synchronized (queue) {
						queue.addElement(frame);
						queue.notify();
					}
				}
			}
		} catch (Exception exc) {
		}
		close();
	}

	private void serve(PMPInputStream request) throws Exception {
		byte kind = request.readByte();
		// DISCONNECT gets no reply.
		if (kind == DISCONNECT) {
			close();
			return;
		}
		try {
			Object result = null;
			if (kind == GET_REFERENCE) {
				result = getReference((String) request.readValue(), (String) request.readValue(),
						((Long) request.readValue()).longValue());
			} else if (kind == INVOKE) {
				result = invoke(((Integer) request.readValue()).intValue(), (String) request.readValue(),
						(Object[]) request.readValue());
			} else {
				// The remaining kinds carry a String[] of event types; ADD adds them, and the
				// others remove them.
				String[] evTypes = (String[]) request.readValue();
				for (int i = 0; i < evTypes.length; i++) {
					if (kind == ADD) {
						types.addElement(evTypes[i]);
					} else {
						types.removeElement(evTypes[i]);
					}
				}
			}
			send(REPLY, new Object[] {result});
		} catch (Throwable th) {
			// Reflection wraps a service's own exception; unwrapping it sends the service's
			// message, e.g. No Such Bundle, as the ERROR value.
			if (th instanceof InvocationTargetException) {
				th = ((InvocationTargetException) th).getTargetException();
			}
			send(ERROR, new Object[] {th.getMessage() == null ? th.toString() : th.getMessage()});
		}
	}

	private Integer getReference(String clazz, String filter, long bid) throws Exception {
		ServiceReference[] refs = server.bc.getServiceReferences(clazz, filter);
		for (int i = 0; refs != null && i < refs.length; i++) {
			// A bid of -1 takes the first matching service; any other value accepts only a service
			// registered by that bundle.
			if (bid == -1 || refs[i].getBundle().getBundleId() == bid) {
				Object service = server.bc.getService(refs[i]);
				// Each entry is {service, callable interfaces}. A Remote service exposes only what
				// remoteInterfaces lists; any other service exposes the class clazz as loaded by
				// its bundle. The returned id is the entry's index, so ids are never reused within
				// a session.
				objects.addElement(new Object[] {service, service instanceof Remote
						? ((Remote) service).remoteInterfaces()
						: new Class[] {refs[i].getBundle().loadClass(clazz)}});
				return Integer.valueOf(objects.size() - 1);
			}
		}
		throw new PMPException("No such service: " + clazz);
	}

	/* the method is found by name and by the types of the arguments */
	private Object invoke(int id, String name, Object[] args) throws Exception {
		Object[] object = (Object[]) objects.elementAt(id);
		Class[] classes = (Class[]) object[1];
		if (args == null) {
			args = new Object[0];
		}
		for (int i = 0; i < classes.length; i++) {
			Method[] methods = classes[i].getMethods();
			for (int j = 0; j < methods.length; j++) {
				// The first match in the order of classes and of getMethods wins.
				if (methods[j].getName().equals(name) && fits(methods[j].getParameterTypes(), args)) {
					return methods[j].invoke(object[0], args);
				}
			}
		}
		throw new PMPException("No such method: " + name);
	}

	private static boolean fits(Class[] params, Object[] args) {
		if (params.length != args.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			try {
				// Array.set accepts a value only if it could be stored as that parameter type,
				// with unwrapping and widening. A String passed for a long parameter fails, which
				// is why startBundle("1") finds no method.
				Array.set(Array.newInstance(params[i], 1), 0, args[i]);
			} catch (IllegalArgumentException exc) {
				return false;
			}
		}
		return true;
	}

	void close() {
		running = false;
		try {
			// Shutting the socket unblocks the read in run.
			socket.close();
		} catch (IOException exc) {
		}
		synchronized (queue) {
			// Wakes any thread waiting on the queue.
			queue.notifyAll();
		}
		if (server != null) {
			server.sessions.removeElement(this);
		} else {
			conn.close();
		}
	}
}
