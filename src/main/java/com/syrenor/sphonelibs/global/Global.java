package com.syrenor.sphonelibs.global;

import android.app.Activity;

/**
 * State shared by the screens. The host app sets mActivity and mUserName before opening any
 * screen.
 */
public class Global {
    /** Reads and writes the SPDataSet preference files. */
    public static Activity mActivity;
    /** The signed-in user whose devices and faces are listed. */
    public static String mUserName;
    /** The open MonitorActivity, finished when a call comes in. */
    public static Activity mMonitoringActivity;
}
