/*
 * Decodes frames value by value, mirroring PMPOutputStream: a tag byte picks how the following
 * bytes are read. One constructor reads replies from a session's queue for Connection; the other
 * reads a single frame the session thread has already received.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.mbs.services.pmp.PMPException;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

/**
 * Reads the values that PMPOutputStream writes.
 */

class PMPInputStream extends DataInputStream {
	PMPSessionThread c;
	long timeout = 30000;
	boolean timedout = false;

	/** Reads the reply frames that the session c queues. */
	PMPInputStream(PMPSessionThread c) {
		// The datagram stream needs this object, which cannot be passed before super() returns, so
		// in is set afterwards.
		super(null);
		this.c = c;
		in = new DatagramInputStream(c.queue, this);
	}

	PMPInputStream(byte[] frame) {
		super(new ByteArrayInputStream(frame));
	}

	void throwException(IOException exc) throws IOException {
		throw exc;
	}

	/** Reads the next reply frame: its value, or its error as a PMPException. */
	Object readReply() throws Exception {
		((DatagramInputStream) in).buffer = null;
		byte kind = readByte();
		Object value = readValue();
		// An ERROR frame carries its message as its one value, and that message becomes a
		// PMPException.
		if (kind == PMPSessionThread.ERROR) {
			throw new PMPException((String) value);
		}
		return value;
	}

	Object readValue() throws Exception {
		byte tag = readByte();
		switch (tag) {
		case PMPOutputStream.STRING:
			return readUTF();
		case PMPOutputStream.INTEGER:
			return Integer.valueOf(readInt());
		case PMPOutputStream.LONG:
			return Long.valueOf(readLong());
		case PMPOutputStream.BOOLEAN:
			return Boolean.valueOf(readBoolean());
		case PMPOutputStream.BYTES:
		case PMPOutputStream.STREAM:
			byte[] bytes = new byte[readInt()];
			readFully(bytes);
			return tag == PMPOutputStream.BYTES ? (Object) bytes : new ByteArrayInputStream(bytes);
		case PMPOutputStream.ARRAY:
			// The written name is the array class's, e.g. [Ljava.lang.String;, so its component
			// type and the length rebuild the same kind of array; each element is read
			// recursively.
			Object array = Array.newInstance(Class.forName(readUTF()).getComponentType(), readInt());
			for (int i = 0; i < Array.getLength(array); i++) {
				Array.set(array, i, readValue());
			}
			return array;
		case PMPOutputStream.EXTERNALIZABLE:
			// The class needs a public no-argument constructor; the new object then reads its own
			// fields from this stream.
			Externalizable value = (Externalizable) Class.forName(readUTF()).getDeclaredConstructor().newInstance();
			value.readObject(this);
			return value;
		}
		// The NULL tag and any unknown tag give null.
		return null;
	}
}
