package com.syrenor.sphonelibs.bean;

/**
 * Deletes a face by FaceId and UserId, or adds one: the signed-in user, the face's name and its
 * photo as Base64 JPEG.
 */
public class FaceRequest {
    public String FaceId;
    public String UserId;
    public String devUserName;
    public String UserName;
    public String FaceImage;
}
