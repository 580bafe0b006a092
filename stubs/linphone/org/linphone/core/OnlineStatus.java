/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: the presence that
 * the core publishes.
 */
package org.linphone.core;

public enum OnlineStatus {
	Offline, Online
}
