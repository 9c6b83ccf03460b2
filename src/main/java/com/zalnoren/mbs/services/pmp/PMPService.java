package com.zalnoren.mbs.services.pmp;

/**
 * PMP Service: connects to a remote framework and sends events to the
 * clients that listen for them.
 */

public interface PMPService {

	/**
	 * Connects to the framework at uri, as in "socket://host:port".
	 */
	public PMPConnection connect(String uri) throws PMPException;

	/**
	 * Sends the event to every client that listens for evType.
	 */
	public void event(String evType, Object event);
}
