/*
 * Creates a one-day temporary password for the user's intercom devices and shows it both masked
 * and as a QR code. The device list arrives in the intent from the device list screen, and its
 * entries, minus the appended QR entry, supply the directories the password covers. initData
 * builds the request, draws the QR code locally, then posts the request on a background thread.
 * The password, eye toggle and QR image are revealed only when the reply's state code is SUCCESS.
 * The eye icon switches the text between the password and a mask.
 */
package com.syrenor.sphonelibs.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.bean.IntercomResponseData;
import com.syrenor.sphonelibs.bean.TempPasswordInfo;
import com.syrenor.sphonelibs.util.EncodingUtils;
import com.syrenor.sphonelibs.util.GsonUtils;
import com.syrenor.sphonelibs.util.HttpsPostThread;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TemporaryPasswordActivity extends Activity {
    private TextView titleText;
    private TextView tempPwdText;
    private ImageView eyesImg;
    private ImageView qrImg;

    private TempPasswordInfo tempPassword;
    private IntercomResponseData responseData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.phone_activity_style);
        setContentView(R.layout.phone_activity_temporary_password);
        responseData = (IntercomResponseData) getIntent().getSerializableExtra("responseData");
        initView();
        initData();
    }

    private void initView() {
        findViewById(R.id.back_ll).setOnClickListener((View v) -> {
            finish();
        });
        titleText = findViewById(R.id.title_tv);
        titleText.setText(this.getResources().getString(R.string.phone_qr_code));
        titleText.setVisibility(View.VISIBLE);
        tempPwdText = findViewById(R.id.temp_pwd_tv);
        eyesImg = findViewById(R.id.temp_pwd_eyes_iv);
        // Reads the tempPassword that initData sets; the toggle stays hidden until the server
        // accepts the password.
        eyesImg.setOnClickListener((View view) -> {
            eyesImg.setSelected(!eyesImg.isSelected());
            if (eyesImg.isSelected())
                tempPwdText.setText(tempPassword.TempPassword);
            else
                tempPwdText.setText("******");
        });
        qrImg = findViewById(R.id.temp_pwd_qr_code_iv);
    }

    private void initData() {
        tempPassword = new TempPasswordInfo();
        tempPassword.IsQRCode = false;
        tempPassword.LocalDirectorys = getLocalDirectorys();
        // UseCount is 10, and validity runs from now to the same clock time one day later.
        tempPassword.UseCount = 10;
        tempPassword.ValidBeginTime = getNowTime();
        tempPassword.ValidEndTime = getTomorrowTime();
        tempPassword.TempPassword = getPassword();
        String json = GsonUtils.toJson(tempPassword);
        tempPwdText.setText("******");
        // The QR code encodes only the six-digit password and is sized to the ImageView's layout
        // width and height.
        Bitmap bitmap = EncodingUtils.createQRCode(tempPassword.TempPassword, qrImg.getLayoutParams().width, qrImg.getLayoutParams().height, null);
        qrImg.setImageDrawable(new BitmapDrawable(this.getResources(), bitmap));
        new HttpsPostThread("https://intercom-api.example/FreeViewApi/freeView/AddTempPwd", json, (final int code, final String result) -> {
            runOnUiThread(() -> {
                try {
                    IntercomResponseData responseData = null;
                    if (code == HttpURLConnection.HTTP_OK) {
                        responseData = GsonUtils.fromJson(result, IntercomResponseData.class);
                        // A reply that parses to null or carries any other state code shows the
                        // failure toast and leaves the password hidden.
                        if (responseData != null && responseData.StateCode.equals("SUCCESS")) {
                            tempPwdText.setVisibility(View.VISIBLE);
                            eyesImg.setVisibility(View.VISIBLE);
                            qrImg.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(this, this.getResources().getString(R.string.phone_fail_to_create_a_temporary_password), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, this.getResources().getString(R.string.phone_fail_to_create_a_temporary_password), Toast.LENGTH_SHORT).show();
                    }
                    findViewById(R.id.video_progress_ll).setVisibility(View.GONE);
                } catch (Exception e) {
                    // A malformed reply, or one without a state code, fails like any other.
                    e.printStackTrace();
                    Toast.makeText(this, this.getResources().getString(R.string.phone_fail_to_create_a_temporary_password), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.video_progress_ll).setVisibility(View.GONE);
                }
            });
        }).start();
    }

    /**
     * Six digits, each drawn from 0 to 9 by SecureRandom and appended as text, so leading zeros
     * survive: draws 0, 4, 7, 1, 9, 2 give "047192".
     */
    private String getPassword() {
        String pwd = "";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            int code = random.nextInt(10);
            pwd += code;
        }
        return pwd;
    }

    private List<String> getLocalDirectorys() {
        List<String> list = new ArrayList<>();
        if (responseData != null && responseData.ResponseData != null) {
            // Stops one short of the end because the last element is the QR entry the device list
            // screen appends, so four entries yield three directories. A missing reply or list
            // gives an empty list.
            for (int i = 0; i < responseData.ResponseData.size() - 1; i++) {
                list.add(responseData.ResponseData.get(i).LocalDirectory);
            }
            return list;
        }
        return list;
    }

    private String getNowTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(new Date());
    }

    /**
     * Calendar.add rolls over month and year ends, and the pattern matches getNowTime so both ends
     * of the range share one format.
     */
    private String getTomorrowTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        Date tomorrow = new Date(cal.getTimeInMillis());
        return format.format(tomorrow);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
