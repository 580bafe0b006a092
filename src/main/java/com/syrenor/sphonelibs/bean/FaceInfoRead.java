package com.syrenor.sphonelibs.bean;

import java.util.List;

public class FaceInfoRead {
    public String FaceId;
    public String UserId;
    public String UserName;
    /** Image URLs of the face. */
    public List<String> Materials;
}
