/*
 * Event that carries a named payload, a bare event type, or a listener to add or remove. Each
 * constructor sets its own inherited evType code, with 6 for add and 7 for remove.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.util.event.BasicEvent;
import com.zalnoren.util.event.EventListener;

/**
 * PMP Event.
 * 
 */

public class PMPEvent extends BasicEvent {
	public Object event;
	
	public String eventType;

	public EventListener l;

	public PMPEvent(String evType, Object event) {
		this.eventType = evType;
		this.event = event;
		this.evType = 4;
	}

	public PMPEvent(String evType) {
		this.eventType = evType;
		this.evType = 5;
	}

	public PMPEvent(EventListener l, boolean add, String type) {
		this.l = l;
		this.evType = add ? (byte) 6 : (byte) 7;
		eventType = type;
	}
}
