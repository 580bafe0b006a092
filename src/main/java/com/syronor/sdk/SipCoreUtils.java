/*
 * Static helpers over the SIP core for naming an address and for listing calls.
 */
package com.syronor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public final class SipCoreUtils {

	private SipCoreUtils() {
	}

	/**
	 * The address's display name, else its user name.
	 */
	public static String getAddressDisplayName(LinphoneAddress address) {
		if (address.getDisplayName() != null) {
			return address.getDisplayName();
		}
		return address.getUserName();
	}

	public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
		// Copies the calls into a resizable ArrayList, because Arrays.asList alone is fixed-size.
		return new ArrayList<LinphoneCall>(Arrays.asList(lc.getCalls()));
	}
}
