/*
 * Serializable reply holding a StateCode and the intercom devices it lists.
 */
package com.syrenor.sphonelibs.bean;

import java.io.Serializable;
import java.util.List;

public class IntercomResponseData implements Serializable {
    public String StateCode;
    public List<IntercomDeviceInfo> ResponseData;
}
