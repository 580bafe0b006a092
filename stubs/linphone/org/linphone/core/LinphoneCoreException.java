/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: raised by the
 * stand-in core when an operation cannot be done.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException(String message) {
		super(message);
	}
}
