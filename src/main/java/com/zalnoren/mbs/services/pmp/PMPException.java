/*
 * Reports a failed remote operation, with an optional cause such as the underlying I/O error.
 */
package com.zalnoren.mbs.services.pmp;

/**
 * PMP Exception.
 */

public class PMPException extends Exception {

	public PMPException(String message) {
		super(message);
	}

	public PMPException(String message, Throwable cause) {
		super(message, cause);
	}
}
