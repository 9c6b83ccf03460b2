/*
 * Writes the entry count, then each key and value as UTF text of their toString; reading puts the
 * pairs back as Strings into the existing entries.
 */
package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Hashtable of strings that can be written and read.
 */

public class ExternalizableDictionary extends Hashtable implements Externalizable {

	public void writeObject(OutputStream oStream) throws Exception {
		DataOutputStream dos = new DataOutputStream(oStream);
		dos.writeInt(size());
		Enumeration keys = keys();
		Object key;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			dos.writeUTF(key.toString());
			dos.writeUTF(get(key).toString());
		}
	}

	public void readObject(InputStream iStream) throws Exception {
		DataInputStream dis = new DataInputStream(iStream);
		// Counts down from the written size, so a count of zero or less adds nothing.
		for (int i = dis.readInt(); i > 0; i--) {
			put(dis.readUTF(), dis.readUTF());
		}
	}
}
