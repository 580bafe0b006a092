/*
 * Request bean whose only field, devUserName, names a user for JSON bodies.
 */
package com.syrenor.sphonelibs.bean;

public class DeviceRequest {
    public String devUserName;
}
