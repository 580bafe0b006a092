/*
 * A photo comes back from the camera app into photo and is previewed. On submit it is compressed
 * to JPEG, Base64-encoded into a FaceRequest together with Global.mUserName and the typed name,
 * and POSTed on an HttpsPostThread. The reply is handled back on the UI thread: a "SUCCESS"
 * StateCode finishes the screen, and anything else shows a failure toast and leaves the screen
 * open for another try.
 */
package com.syrenor.sphonelibs.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.bean.FaceRequest;
import com.syrenor.sphonelibs.bean.FaceResponseData;
import com.syrenor.sphonelibs.global.Global;
import com.syrenor.sphonelibs.util.GsonUtils;
import com.syrenor.sphonelibs.util.HttpsPostThread;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

/**
 * Adds a face for the current user: a photo taken with the camera and a name.
 */
public class FaceAddActivity extends Activity {
    /**
     * Serves both as the camera request code and as the permission request code; onActivityResult
     * accepts only results tagged with it.
     */
    private static final int TAKE_PHOTO = 1;

    private ImageView photoImg;
    private EditText nameEdit;
    /**
     * Null until a capture returns; submit refuses to send while it is null.
     */
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.phone_activity_style);
        setContentView(R.layout.phone_activity_face_add);
        findViewById(R.id.back_ll).setOnClickListener(v -> finish());
        TextView titleText = findViewById(R.id.title_tv);
        titleText.setText(getResources().getString(R.string.phone_add_face));
        titleText.setVisibility(View.VISIBLE);
        photoImg = findViewById(R.id.face_add_photo_iv);
        photoImg.setOnClickListener(v -> takePhoto());
        nameEdit = findViewById(R.id.face_add_name_et);
        findViewById(R.id.face_add_submit_tv).setOnClickListener(v -> submit());
    }

    /**
     * With the permission missing, a tap only asks for it. This class handles no permission
     * result, so the capture starts on a later tap once the permission is granted.
     */
    private void takePhoto() {
        // The manifest asks for the camera, so the camera app may only be used once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, TAKE_PHOTO);
            return;
        }
        // Without an output URI, the camera app returns a small thumbnail bitmap in the "data"
        // extra, which onActivityResult picks up.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or an empty result leaves any earlier photo and its preview
        // unchanged.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
            photo = data.getParcelableExtra("data");
            photoImg.setImageBitmap(photo);
        }
    }

    private void submit() {
        if (photo == null) {
            Toast.makeText(this, getResources().getString(R.string.phone_take_a_photo_first), Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 of 100; the compressed bytes stay in memory until they are Base64-encoded
        // below.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FaceRequest faceRequest = new FaceRequest();
        faceRequest.devUserName = Global.mUserName;
        // The name is sent as typed, even when empty; only the photo is checked before sending.
        faceRequest.UserName = nameEdit.getText().toString();
        // NO_WRAP keeps the Base64 text on one line, so no line breaks end up inside the JSON
        // string.
        faceRequest.FaceImage = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        new HttpsPostThread("https://thirdparty.example/FreeViewApi/freeView/AddFace", GsonUtils.toJson(faceRequest),
                (code, result) -> runOnUiThread(() -> {
                    // Any status other than 200, including -1 for a failed connection, counts as
                    // failure without the body being parsed.
                    FaceResponseData responseData = code == HttpURLConnection.HTTP_OK ? GsonUtils.fromJson(result, FaceResponseData.class) : null;
                    if (responseData != null && "SUCCESS".equals(responseData.StateCode))
                        finish();
                    else
                        Toast.makeText(this, getResources().getString(R.string.phone_fail_to_add_face), Toast.LENGTH_SHORT).show();
                })).start();
    }
}
