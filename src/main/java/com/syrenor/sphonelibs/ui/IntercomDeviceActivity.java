/*
 * Shows the intercom devices registered to the current user and opens either a live monitor for a
 * tapped device or the temporary password screen. onCreate wires the views, asks for storage
 * permissions, then posts the user name to the device-list service on a background thread, and the
 * reply is parsed on the UI thread into responseData. Before the adapter is built, an extra entry
 * carrying only the QR label is appended to the parsed list, so the adapter's last row stands for
 * the password screen rather than a device. The click handler and getView both rely on that
 * last-position rule.
 */
package com.syrenor.sphonelibs.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.bean.DeviceRequest;
import com.syrenor.sphonelibs.bean.IntercomDeviceInfo;
import com.syrenor.sphonelibs.bean.IntercomResponseData;
import com.syrenor.sphonelibs.global.Global;
import com.syrenor.sphonelibs.util.GsonUtils;
import com.syrenor.sphonelibs.util.HttpsPostThread;

import java.net.HttpURLConnection;
import java.util.List;

public class IntercomDeviceActivity extends Activity {
    private LinearLayout backLayout;
    private TextView titleText;
    private ListView deviceListView;

    private DeviceListAdapter deviceListAdapter;

    /**
     * Parsed device-list reply, kept so that the whole list, including the appended QR entry, can
     * be handed to the password screen; it stays null until a request succeeds.
     */
    private IntercomResponseData responseData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.phone_activity_style);
        setContentView(R.layout.phone_activity_intercom_device);
        backLayout = findViewById(R.id.back_ll);
        backLayout.setOnClickListener((View view) -> {
            onBackPressed();
        });
        titleText = findViewById(R.id.title_tv);
        titleText.setText(this.getResources().getString(R.string.phone_video_intercom));
        titleText.setVisibility(View.VISIBLE);
        deviceListView = findViewById(R.id.video_device_lv);
        // The row's ViewHolder carries its device, so the click reads the device from the view's
        // tag. The last position is the appended QR entry: with three devices plus the QR row,
        // position 3 opens the password screen and positions 0 to 2 open the monitor.
        deviceListView.setOnItemClickListener((parent, view, position, id) -> {
            DeviceListAdapter.ViewHolder viewHolder = (DeviceListAdapter.ViewHolder) view.getTag();
            IntercomDeviceInfo intercomDevice = viewHolder.intercomDevice;
            if (position == deviceListAdapter.getCount() - 1) {
                if (responseData == null)
                    return;
                Intent intent = new Intent(this, TemporaryPasswordActivity.class);
                intent.putExtra("responseData", responseData);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MonitorActivity.class);
                intent.putExtra("intercomDevice", intercomDevice);
                startActivity(intent);
            }
        });
        // The return value is ignored, and the device list is requested whatever the permission
        // outcome is.
        isGrantExternalRW(this);
        getDeviceList(Global.mUserName);
    }

    /**
     * Returns true when write access is already held or the platform is below Android 6, where it
     * is granted at install. Otherwise it asks for both read and write access with request code 1
     * and returns false without waiting for the answer.
     */
    public static boolean isGrantExternalRW(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            return false;
        }

        return true;
    }

    /**
     * Serialises the user name into a DeviceRequest and posts it. The callback hops to the UI
     * thread because it touches views and the adapter.
     */
    private void getDeviceList(final String devUserName) {
        DeviceRequest deviceRequest = new DeviceRequest();
        deviceRequest.devUserName = devUserName;
        String json = GsonUtils.toJson(deviceRequest);
        new HttpsPostThread("https://intercom-api.example/FreeViewApi/freeView/GetDeviceList", json, (final int code, final String result) -> {
            runOnUiThread(() -> {
                if (code == HttpURLConnection.HTTP_OK) {
                    responseData = GsonUtils.fromJson(result, IntercomResponseData.class);
                    // An absent or empty list leaves the list view without an adapter, so not even
                    // the QR row is shown; only a non-empty list gets the extra entry.
                    if (responseData.ResponseData != null && responseData.ResponseData.size() != 0) {
                        IntercomDeviceInfo device = new IntercomDeviceInfo();
                        // The extra entry has only VillageName set, to the QR label, which getView
                        // shows next to the QR icon.
                        device.VillageName = IntercomDeviceActivity.this.getResources().getString(R.string.phone_qr_code);
                        responseData.ResponseData.add(device);
                        deviceListAdapter = new DeviceListAdapter(responseData);
                        deviceListView.setAdapter(deviceListAdapter);
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.phone_fail_to_load_data), Toast.LENGTH_SHORT).show();
                }
                // The progress overlay is hidden after every reply, whether it succeeded or
                // failed.
                findViewById(R.id.video_progress_ll).setVisibility(View.GONE);
            });
        }).start();
    }

    /**
     * The adapter holds the reply's own list object, so the QR entry appended to it is the
     * adapter's last element.
     */
    class DeviceListAdapter extends BaseAdapter {
        public List<IntercomDeviceInfo> deviceList;

        public DeviceListAdapter(IntercomResponseData data) {
            deviceList = data.ResponseData;
        }

        @Override
        public int getCount() {
            if (deviceList != null)
                return deviceList.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (deviceList != null)
                return deviceList.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is built on every call but is kept only when a new row is inflated;
            // for a recycled row it is replaced by the holder stored in the tag.
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.intercomDevice = deviceList.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(IntercomDeviceActivity.this).inflate(R.layout.phone_item_device, null);
                viewHolder.intercomNameText = convertView.findViewById(R.id.device_name_tv);
                viewHolder.spaceText = convertView.findViewById(R.id.device_space_tv);
                viewHolder.iconImg = convertView.findViewById(R.id.device_icon_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // a recycled row must point at the device now shown in it
                viewHolder.intercomDevice = deviceList.get(position);
            }
            IntercomDeviceInfo device = deviceList.get(position);
            // Same last-position rule as the click handler: the final row gets the QR icon and
            // hides its second text line.
            if (position == deviceList.size() - 1) {
                viewHolder.intercomNameText.setText(device.VillageName);
                viewHolder.iconImg.setImageDrawable(IntercomDeviceActivity.this.getResources().getDrawable(R.drawable.phone_icon_qr));
                viewHolder.spaceText.setVisibility(View.GONE);
            } else {
                // A recycled row may have been the QR entry, so all three views are set again.
                viewHolder.intercomNameText.setText(device.VillageName);
                viewHolder.iconImg.setImageDrawable(null);
                viewHolder.spaceText.setVisibility(View.VISIBLE);
                viewHolder.spaceText.setText(device.DeviceName);
            }
            return convertView;
        }

        class ViewHolder {
            public IntercomDeviceInfo intercomDevice;
            public TextView intercomNameText;
            public TextView spaceText;
            public ImageView iconImg;
        }
    }
}
