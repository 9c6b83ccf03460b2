/*
 * Gives one caller a view of a Connection. Each call checks both its own connected flag and the
 * real connection's flag before delegating, and connection failures are wrapped in PMPException. A
 * wrapper built without ownership only marks itself disconnected, while an owner also closes the
 * real connection. Server-side calls are refused when the reader's isSessionEqual flag is false,
 * and equality follows the session id.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.mbs.services.pmp.PMPConnection;
import com.zalnoren.mbs.services.pmp.PMPException;
import com.zalnoren.mbs.services.pmp.RemoteObject;
import com.zalnoren.util.event.EventListener;

class ConnectionWrapper implements PMPConnection{
	protected Connection realConnection;
	private boolean isOwner;
	private String id;
	boolean connected = true;
	boolean isSessionEqual;
	protected ConnectionWrapper(Connection c, boolean isOwner){
		realConnection = c;
		this.isOwner = isOwner;
		// The session id and flag are copied once, so later changes on the reader are not seen by
		// this wrapper.
		id = realConnection.reader.sessionID;
		isSessionEqual = realConnection.reader.isSessionEqual;
	}
	public RemoteObject getReference(String clazz, String filter) 
	throws PMPException {	
		if(connected && realConnection.connected){
			if(isSessionEqual){
				try{
					return realConnection.getReference(clazz, filter, this);
				}catch(Exception exc){
					// Any failure from the connection is rethrown as a PMPException that keeps its
					// message and cause.
					throw new PMPException(exc.getMessage(), exc);
				}
			}else{
				throw new PMPException("no server functionality in the client ");
			}
		}
		else{
			throw new PMPException("not connected");
		}
	}
	public RemoteObject getReference(String clazz, String filter, long bid) 
	throws PMPException {
		if(connected && realConnection.connected){
			if(isSessionEqual){
				try{
					return realConnection.getReference(clazz, filter, bid, this);
				}catch(Exception exc){
					throw new PMPException(exc.getMessage(), exc);
				}
			}else{
				throw new PMPException("no server functionality in the client ");
			}
		}
		else{
			throw new PMPException("not connected");
		}
	}
	public void disconnect(String message) {
		// Only the first disconnect while both flags are set has any effect. Repeated calls, or
		// calls after the real connection dropped, do nothing.
		if(connected && realConnection.connected){
			connected = false;
			if(isOwner){
				realConnection.disconnect(message);
			}
		}
	}
	public String getURI() {
		return realConnection.reader.getURI();
	}
	public boolean isConnected() {
		return connected && realConnection.connected;
	}
	public void addEventListener(EventListener el, String[] eventTypes)
			throws IllegalArgumentException {
		// Unlike getReference, the session check comes first and throws IllegalArgumentException,
		// and a disconnected wrapper then ignores the request without error.
		if(!isSessionEqual){
			throw new IllegalArgumentException("no server functionality in the client ");
		}
		if(connected && realConnection.connected){
			realConnection.addEventListener(el, eventTypes);
		}else{
			return;
		}
	}
	public void removeEventListener(EventListener el, String[] eventTypes) 
		throws IllegalArgumentException {
		if(!isSessionEqual){
			throw new IllegalArgumentException("no server functionality in the client ");
		}	
		if(connected && realConnection.connected){
			realConnection.removeEventListener(el, eventTypes);
		}else{
			return;
		}
	}
	public String getSessionID(){
		return id;
	}
	/**
	 * Two wrappers are equal when their session ids match, whatever their Connection or ownership.
	 */
	public boolean equals(Object obj){
		if(obj == null){
			return false;
		}
		if(!(obj instanceof ConnectionWrapper))
			return false;
		ConnectionWrapper tmp = (ConnectionWrapper)obj;
		return id.equals(tmp.getSessionID());
	}
	/**
	 * Cached hash, with -1 meaning not yet computed; an id whose hash is itself -1 is simply
	 * recomputed on each call.
	 */
	int code = -1;
	public int hashCode(){
		return (code==-1)?code=id.hashCode():code;
	}
}
