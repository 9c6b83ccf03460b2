/*
 * Declares the client's handle on a remote framework: it looks up the framework's services,
 * listens for its events, ends the session, and reports the session's URI and ID.
 */
package com.zalnoren.mbs.services.pmp;

import com.zalnoren.util.event.EventListener;

/**
 * A connection to a remote framework.
 */

public interface PMPConnection {

	public RemoteObject getReference(String clazz, String filter) throws PMPException;

	public RemoteObject getReference(String clazz, String filter, long bid) throws PMPException;

	public void disconnect(String message);

	public String getURI();

	public boolean isConnected();

	public void addEventListener(EventListener el, String[] eventTypes) throws IllegalArgumentException;

	public void removeEventListener(EventListener el, String[] eventTypes) throws IllegalArgumentException;

	public String getSessionID();
}
