/*
 * Face API reply: a StateCode, which callers compare with "SUCCESS", and the returned faces.
 */
package com.syrenor.sphonelibs.bean;

import java.util.List;

public class FaceResponseData {
    public String StateCode;
    public List<FaceInfoRead> ResponseData;
}
