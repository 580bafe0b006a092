/*
 * Handles a broadcast by reapplying log settings and passing the device's idle state to the SIP
 * core manager. It does nothing until SipService is ready and the core exists. Idle state is read
 * only on API 23 and later.
 */
package com.syronor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.mediastream.Log;

public class DozeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Skips everything, logging setup included, while the service is not ready.
        if (!SipService.isReady()) return;

        boolean isDebugEnabled = SipCorePreferences.instance().isDebugEnabled();
        LinphoneCoreFactory.instance().enableLogCollection(isDebugEnabled);
        LinphoneCoreFactory.instance()
                .setDebugMode(isDebugEnabled, context.getString(com.syrenor.sphonelibs.R.string.app_name));

        // A null here means the manager is destroyed or not yet made, so there is no core to
        // update.
        LinphoneCore lc = SipCoreManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            return;
        }

        PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean dozeM = pm.isDeviceIdleMode();
            Log.i("[DozeReceiver] Idle Mode: " + dozeM);
            // Doze mode is set first, so that the reachability update after it sees the new state.
            SipCoreManager.getInstance().setDozeModeEnabled(dozeM);
            SipCoreManager.getInstance().updateNetworkReachability();
        }
    }
}
