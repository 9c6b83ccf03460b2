/*
 * Presents byte-array packets, queued by another thread in a shared Vector, as an InputStream read
 * one byte at a time. A packet is taken from the head of the queue only when no buffer is held.
 * Timeout and connection state come from the owning PMPInputStream.
 */
package com.zalnoren.mbs.impl.services.pmp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class DatagramInputStream extends InputStream {
	public byte[] buffer;
	public Vector queue;
	public int position = 0;
	public boolean waiting = false;
	private PMPInputStream pis;

	public DatagramInputStream(Vector queue, PMPInputStream pis) {
		this.queue = queue;
		this.pis = pis;
	}

	public int read() throws IOException {
		if (buffer == null) {

			synchronized (queue) {
				position = 0;
				if (!pis.c.running)
					throw new IOException("Connection Closed");

				while (queue.size() == 0) {
					try {
						waiting = true;
						// Waits on the queue monitor for up to pis.timeout; waking with the queue
						// still empty marks the PMPInputStream as timed out and throws.
						queue.wait(pis.timeout);
						waiting = false;
					} catch (Exception exc) {
						pis.throwException(new IOException(exc
								.toString()));
					}
					if (queue.size() == 0) {
						pis.timedout = true;
						throw new IOException("Timedout");
					}
				}
				if (!pis.c.running) {
					return -1;
				}
				buffer = (byte[]) queue.elementAt(0);
				queue.removeElementAt(0);
			}
		}

		return buffer[position++] & 0xff;
	}
}
