/*
 * One intercom device, serializable: its village, its device name and its local directory.
 */
package com.syrenor.sphonelibs.bean;

import java.io.Serializable;

public class IntercomDeviceInfo implements Serializable {
    public String VillageName;
    public String DeviceName;
    public String LocalDirectory;
}
