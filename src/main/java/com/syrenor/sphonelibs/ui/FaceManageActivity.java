/*
 * Lists the user's enrolled faces in a grid and lets them be deleted. onCreate stores the
 * agreement flag, makes the add button open FaceAddActivity, and finds the grid. Each onResume
 * posts the user name from Global as JSON on a background thread, then back on the UI thread
 * builds a new adapter from a SUCCESS reply or shows a failure toast. Each cell's delete row opens
 * a TipDialog. Confirming posts the face and user ids, and a SUCCESS reply reloads the list
 * through getData.
 */
package com.syrenor.sphonelibs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.bean.DeviceRequest;
import com.syrenor.sphonelibs.bean.FaceInfoRead;
import com.syrenor.sphonelibs.bean.FaceRequest;
import com.syrenor.sphonelibs.bean.FaceResponseData;
import com.syrenor.sphonelibs.dialog.TipDialog;
import com.syrenor.sphonelibs.global.Global;
import com.syrenor.sphonelibs.util.GsonUtils;
import com.syrenor.sphonelibs.util.HttpsPostThread;
import com.syrenor.sphonelibs.util.SPDataSet;
import com.syrenor.sphonelibs.weiget.WebImageView;

import java.net.HttpURLConnection;

public class FaceManageActivity extends Activity {

    private LinearLayout backLayout;
    private TextView moreText;
    private LinearLayout moreLayout;
    private TextView titleText;
    private ProgressBar loadingBar;
    private GridView faceGridView;
    private FaceResponseData responseData;
    private FaceAdapter faceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.phone_activity_style);
        setContentView(R.layout.phone_activity_face_manage);

        // Writes true under config/agreement every time this screen is created.
        SPDataSet.SaveSPData("config", "agreement", true);

        loadingBar = findViewById(R.id.face_loading_pb);

        backLayout = findViewById(R.id.back_ll);
        backLayout.setOnClickListener(v -> onBackPressed());

        moreLayout = findViewById(R.id.more_ll);
        // The add screen is opened without expecting a result; onResume reloads the list when the
        // user returns.
        moreLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, FaceAddActivity.class);
            startActivity(intent);
        });
        moreLayout.setVisibility(View.VISIBLE);
        moreText = findViewById(R.id.more_tv);
        moreText.setText(getResources().getString(R.string.phone_add_face));

        titleText = findViewById(R.id.title_tv);
        titleText.setText(getResources().getString(R.string.phone_face_management));
        titleText.setVisibility(View.VISIBLE);

        faceGridView = findViewById(R.id.face_gv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so faces added in the add screen show up on return.
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * HttpsPostThread runs the POST off the UI thread, and the callback uses runOnUiThread before
     * touching views. Each success installs a new adapter. The loading bar is hidden after any
     * reply, whether it succeeded or failed.
     */
    private void getData() {
        DeviceRequest deviceRequest = new DeviceRequest();
        deviceRequest.devUserName = Global.mUserName;
        String dataStr = GsonUtils.toJson(deviceRequest);
        HttpsPostThread requestThread = new HttpsPostThread("https://thirdparty.example/FreeViewApi/freeView/GetFaceList", dataStr,
                (code, result) -> runOnUiThread(() -> {
                    if (code == HttpURLConnection.HTTP_OK) {
                        responseData = GsonUtils.fromJson(result, FaceResponseData.class);
                        // Any StateCode other than the exact string SUCCESS gets the same
                        // load-failure toast as an HTTP error.
                        if (responseData.StateCode.equals("SUCCESS")) {
                            faceAdapter = new FaceAdapter(responseData);
                            faceGridView.setAdapter(faceAdapter);
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.phone_fail_to_load_data), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.phone_fail_to_load_data), Toast.LENGTH_SHORT).show();
                    }
                    loadingBar.setVisibility(View.GONE);
                }));
        requestThread.start();
    }

    /**
     * Reads directly from the response's ResponseData list; a null list counts as empty, so
     * getCount returns 0 and the grid shows no cells.
     */
    private class FaceAdapter extends BaseAdapter {

        public FaceResponseData data;

        public FaceAdapter(FaceResponseData data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            if (data.ResponseData != null)
                return data.ResponseData.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            if (data.ResponseData != null)
                return data.ResponseData.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow the list order of the latest reply.
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {

            // A new view gets its child views looked up and stored as its tag; a recycled view
            // brings back its stored holder, and the fresh holder is dropped.
            ViewHolder holder = new ViewHolder();

            if (contentView == null) {
                contentView = LayoutInflater.from(FaceManageActivity.this).inflate(R.layout.phone_item_face, null);
                holder.faceNameText = contentView.findViewById(R.id.phone_face_tv);
                holder.delLayout = contentView.findViewById(R.id.phone_face_del_ll);
                holder.faceImg = contentView.findViewById(R.id.phone_face_wiv);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }
            // Rebound on every call because a recycled view may have shown another face.
            holder.faceInfo = data.ResponseData.get(position);

            // The delete row carries its face record as a tag, and the click handler reads the
            // face from the clicked view.
            holder.delLayout.setTag(holder.faceInfo);

            // Only the delete row responds to input; the name and image are disabled.
            holder.faceNameText.setEnabled(false);
            holder.faceImg.setEnabled(false);

            holder.faceNameText.setText(holder.faceInfo.UserName);
            // Shows only the first material URL. With no materials the image is cleared, so a
            // recycled cell doesn't keep the previous face.
            if (holder.faceInfo.Materials != null && holder.faceInfo.Materials.size() > 0)
                holder.faceImg.setUrl(holder.faceInfo.Materials.get(0));
            else
                holder.faceImg.setImageDrawable(null);

            holder.delLayout.setOnClickListener(v -> {
                //显示删除提示框
                FaceInfoRead faceInfoTag = (FaceInfoRead) v.getTag();
                showTipDialog(faceInfoTag);
            });

            return contentView;
        }

        /**
         * A null record opens no dialog. The listener is set after show(). Confirm starts the
         * delete request and dismisses the dialog at once, without waiting for the reply.
         */
        private void showTipDialog(FaceInfoRead faceInfoTag) {
            try {
                if (faceInfoTag == null) {
                    return;
                }

                TipDialog delDialog = new TipDialog(FaceManageActivity.this, faceInfoTag);
                delDialog.show();
                delDialog.setClickListener(new TipDialog.ClickListener() {

                    @Override
                    public void onConfirm(View v, FaceInfoRead faceInfo) {
                        //删除人脸数据
                        FaceRequest faceRequest = new FaceRequest();
                        // The delete is keyed by both FaceId and UserId from the chosen record.
                        faceRequest.FaceId = faceInfo.FaceId;
                        faceRequest.UserId = faceInfo.UserId;
                        String dataStr = GsonUtils.toJson(faceRequest);
                        HttpsPostThread requestThread = new HttpsPostThread("https://thirdparty.example/FreeViewApi/freeView/DelFace", dataStr,
                                (code, result) -> runOnUiThread(() -> {
                                    try {
                                        // On success the whole list is fetched again instead of
                                        // dropping the cell locally. Failures toast the state
                                        // code, the HTTP code, or the exception message.
                                        if (code == HttpURLConnection.HTTP_OK) {
                                            FaceResponseData responseData = GsonUtils.fromJson(result, FaceResponseData.class);
                                            if (responseData.StateCode.equals("SUCCESS")) {
                                                getData();
                                            } else {
                                                Toast.makeText(FaceManageActivity.this, responseData.StateCode, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(FaceManageActivity.this, code + "", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(FaceManageActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }));
                        requestThread.start();

                        delDialog.dismiss();
                    }

                    @Override
                    public void onCancelClick(View v) {
                        delDialog.dismiss();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Cached child views for one grid cell, plus the face record it currently shows.
         */
        class ViewHolder {
            public FaceInfoRead faceInfo;
            public TextView faceNameText;
            public LinearLayout delLayout;
            public WebImageView faceImg;
        }
    }
}
