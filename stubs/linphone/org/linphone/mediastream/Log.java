/*
 * Stand-in for the Linphone SDK, which no registry serves and which is native: its logger, which
 * writes to the Android log only while the factory's debug mode is on.
 */
package org.linphone.mediastream;

import org.linphone.core.LinphoneCoreFactory;

public final class Log {
	private Log() {
	}

	public static void i(Object... objects) {
		String tag = LinphoneCoreFactory.instance().logTag();
		if (tag != null) {
			StringBuilder message = new StringBuilder();
			for (Object o : objects) {
				message.append(o);
			}
			android.util.Log.i(tag, message.toString());
		}
	}
}
