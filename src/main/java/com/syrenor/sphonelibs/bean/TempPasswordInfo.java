/*
 * Temporary password data: the password, a QR flag, a use count, a validity window and target
 * directories.
 */
package com.syrenor.sphonelibs.bean;

import java.util.List;

public class TempPasswordInfo {
    public boolean IsQRCode;
    public List<String> LocalDirectorys;
    public int UseCount;
    public String ValidBeginTime;
    public String ValidEndTime;
    public String TempPassword;
}
