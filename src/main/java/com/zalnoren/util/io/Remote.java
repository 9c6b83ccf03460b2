package com.zalnoren.util.io;

/**
 * A service that gives the interfaces whose methods may be called remotely.
 */

public interface Remote {

	/**
	 * Only methods of these interfaces can be called through PMP.
	 */
	public Class[] remoteInterfaces();
}
