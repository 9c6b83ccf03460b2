/*
 * Calls one method of a remote service through the wrapper's Connection; id is the index the
 * server gave the service in this session.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.mbs.services.pmp.PMPException;
import com.zalnoren.mbs.services.pmp.RemoteObject;

/**
 * A service of the remote framework, called through the connection.
 */

class RemoteObjectImpl implements RemoteObject {
	private ConnectionWrapper connection;
	private int id;

	RemoteObjectImpl(ConnectionWrapper connection, int id) {
		this.connection = connection;
		this.id = id;
	}

	public Object invoke(String method, Object[] args) throws PMPException {
		// Fails without sending anything once the wrapper reports the connection as closed.
		if (!connection.isConnected()) {
			throw new PMPException("not connected");
		}
		return connection.realConnection.call(PMPSessionThread.INVOKE,
				new Object[] {Integer.valueOf(id), method, args});
	}
}
