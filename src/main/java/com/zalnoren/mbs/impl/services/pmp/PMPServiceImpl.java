/*
 * Serves the framework over TCP and opens client sessions. start binds the server socket, runs the
 * accept loop on its own thread and registers two services. Each accepted socket gets a
 * server-side PMPSessionThread, which stays in sessions until it closes. connect builds the client
 * side, and event sends a frame to every session that listens for the type.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.mbs.services.pmp.PMPConnection;
import com.zalnoren.mbs.services.pmp.PMPException;
import com.zalnoren.mbs.services.pmp.PMPService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * PMP Service: the server of the framework, and the client's way to connect.
 */

public class PMPServiceImpl implements PMPService, Runnable {
	BundleContext bc;
	Vector sessions = new Vector();
	private ServerSocket listener;
	private Thread thread;

	public void start(BundleContext bc) {
		this.bc = bc;
		String port = bc.getProperty("mbs.pmp.port");
		try {
			// The port is 1449 unless the mbs.pmp.port property is set; a failure to bind stops
			// the start.
			listener = new ServerSocket(port == null ? 1449 : Integer.parseInt(port));
		} catch (IOException exc) {
			throw new IllegalStateException(exc.toString());
		}
		thread = new Thread(this, "PMP Server");
		thread.start();
		bc.registerService(PMPService.class.getName(), this, null);
		Administration admin = new Administration(bc);
		Class[] classes = admin.remoteInterfaces();
		String[] names = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			names[i] = classes[i].getName();
		}
		bc.registerService(names, admin, null);
	}

	public void stop(BundleContext bc) {
		try {
			// Closing the socket makes accept() throw, which ends run.
			listener.close();
			thread.join(); // the port is free once the thread leaves accept()
		} catch (Exception exc) {
		}
		// Copied first because each close removes its own session from the vector.
		Object[] s = sessions.toArray();
		for (int i = 0; i < s.length; i++) {
			((PMPSessionThread) s[i]).close();
		}
	}

	public void run() {
		try {
			while (true) {
				Socket socket = listener.accept();
				PMPSessionThread st = new PMPSessionThread(socket, this,
						"socket://" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
				sessions.addElement(st);
				st.start();
			}
		} catch (IOException exc) {
		}
	}

	public PMPConnection connect(String uri) throws PMPException {
		if (!uri.startsWith("socket://")) {
			throw new PMPException("Unsupported URI: " + uri);
		}
		int i = uri.lastIndexOf(':');
		try {
			Socket socket = new Socket(uri.substring(9, i), Integer.parseInt(uri.substring(i + 1)));
			return new ConnectionWrapper(new Connection(new PMPSessionThread(socket, null, uri)), true);
		} catch (Exception exc) {
			throw new PMPException(exc.toString(), exc);
		}
	}

	public void event(String evType, Object event) {
		Object[] s = sessions.toArray();
		byte[] frame = null;
		for (int i = 0; i < s.length; i++) {
			PMPSessionThread st = (PMPSessionThread) s[i];
			if (st.types.contains(evType)) {
				try {
					if (frame == null) {
						// Built once, only if some session listens, and shared by all of them; a
						// failing session does not stop the others.
						frame = PMPSessionThread.frame(PMPSessionThread.EVENT, new Object[] {evType, event});
					}
					st.send(frame);
				} catch (Exception exc) {
				}
			}
		}
	}
}
