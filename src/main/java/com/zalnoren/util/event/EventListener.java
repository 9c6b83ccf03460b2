package com.zalnoren.util.event;

/**
 * Receives the events of the types it was added for.
 */

public interface EventListener {

	/**
	 * Called on the connection's event thread; anything it throws is dropped.
	 */
	public void event(String evType, Object event);
}
