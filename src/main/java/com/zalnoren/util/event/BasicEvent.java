package com.zalnoren.util.event;

/**
 * Base of events; subclasses set the type.
 */

public class BasicEvent {
	public byte evType;
}
