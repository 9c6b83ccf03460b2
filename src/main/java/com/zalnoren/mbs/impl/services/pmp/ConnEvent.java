/*
 * Singly linked node pairing a session thread with a boolean flag.
 */
package com.zalnoren.mbs.impl.services.pmp;

class ConnEvent{
	boolean type;
	PMPSessionThread st;
	ConnEvent next;
	ConnEvent(boolean type, PMPSessionThread st){
		this.type = type;
		this.st = st; 
	}
}
