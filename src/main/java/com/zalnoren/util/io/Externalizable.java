package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes and reads its own state. Implementors have a
 * public constructor without arguments.
 */

public interface Externalizable {

	public void writeObject(OutputStream oStream) throws Exception;

	/**
	 * Must read the fields in the order writeObject wrote them.
	 */
	public void readObject(InputStream iStream) throws Exception;
}
