/*
 * Base activity that finishes itself during creation when the SIP core manager is not
 * instantiated.
 */
package com.syronor.sdk;

import android.app.Activity;
import android.os.Bundle;

class SipGenericActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( !SipCoreManager.isInstanciated() ) {
			finish();
			return;
		}
	}
	
	
}
