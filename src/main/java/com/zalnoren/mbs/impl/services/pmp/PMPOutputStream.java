/*
 * Encodes values into a byte buffer for PMPSessionThread.frame, each as a tag byte followed by its
 * data, and PMPInputStream reads them back. The supported values are null, String, Integer, Long,
 * Boolean, byte arrays, input streams, Externalizable objects, and arrays of these.
 */
package com.zalnoren.mbs.impl.services.pmp;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;

/**
 * Writes the values of a frame: a tag, then the data.
 */

class PMPOutputStream extends DataOutputStream {
	static final byte NULL = 0, STRING = 1, INTEGER = 2, LONG = 3, BOOLEAN = 4,
			BYTES = 5, STREAM = 6, ARRAY = 7, EXTERNALIZABLE = 8;

	PMPOutputStream() {
		super(new ByteArrayOutputStream());
	}

	byte[] toByteArray() {
		return ((ByteArrayOutputStream) out).toByteArray();
	}

	void writeValue(Object value) throws Exception {
		if (value == null) {
			writeByte(NULL);
		} else if (value instanceof String) {
			writeByte(STRING);
			writeUTF((String) value);
		} else if (value instanceof Integer) {
			writeByte(INTEGER);
			writeInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			writeByte(LONG);
			writeLong(((Long) value).longValue());
		} else if (value instanceof Boolean) {
			writeByte(BOOLEAN);
			writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof byte[] || value instanceof InputStream) {
			byte[] bytes = value instanceof byte[] ? (byte[]) value : ((InputStream) value).readAllBytes();
			writeByte(value instanceof byte[] ? BYTES : STREAM);
			writeInt(bytes.length);
			write(bytes);
		} else if (value instanceof Externalizable) {
			writeByte(EXTERNALIZABLE);
			// The reader rebuilds the object from this name through a no-argument constructor.
			writeUTF(value.getClass().getName());
			((Externalizable) value).writeObject(this);
		} else if (value.getClass().isArray()) {
			writeByte(ARRAY);
			writeUTF(value.getClass().getName());
			int length = Array.getLength(value);
			writeInt(length);
			for (int i = 0; i < length; i++) {
				// Array.get boxes primitives, so a long[] sends each element as a LONG value.
				writeValue(Array.get(value, i));
			}
		} else {
			throw new IOException("Cannot write " + value.getClass().getName());
		}
	}
}
