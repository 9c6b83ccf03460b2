package com.zalnoren.mbs.services.pmp;

/**
 * A reference to a service of a remote framework.
 */

public interface RemoteObject {

	/**
	 * A null args means no arguments. Failures on the server arrive with the server's message.
	 */
	public Object invoke(String method, Object[] args) throws PMPException;
}
