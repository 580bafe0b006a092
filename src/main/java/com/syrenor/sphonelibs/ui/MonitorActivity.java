/*
 * Places a video call to one intercom device and shows its stream, with controls to save a
 * snapshot and to send a tone from the unlock button. onCreate reads the device from the intent,
 * binds the views, stacks the preview surface above the remote video, builds the call-state
 * listener and the video window, then dials the device and publishes itself in Global. The
 * listener and the video window are attached to the shared LinphoneCore in onResume and detached
 * in onStop, so they act only while the screen is visible. Once media flows, the mic is muted and
 * audio goes to the speaker. When the next remote frame is decoded, the local camera is turned
 * off. Back hangs up, and onDestroy clears the global reference and sets the status back to
 * online.
 */
package com.syrenor.sphonelibs.ui;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.bean.IntercomDeviceInfo;
import com.syrenor.sphonelibs.global.Global;
import com.syrenor.sphonelibs.weiget.AddressText;
import com.syronor.sdk.ContactsManager;
import com.syronor.sdk.SipCoreManager;

import java.util.Calendar;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class MonitorActivity extends Activity {
    private IntercomDeviceInfo intercomDevice;
    private LinearLayout backLayout;
    private TextView houseCodeText;
    private LinearLayout screenshotLayout;
    private ImageView screenshotImg;
    private TextView screenshotText;
    private LinearLayout unlockLayout;
    private ImageView unlockImg;
    private TextView unlockText;

    private static final String TAG = "SPhone Monitor";

    private SurfaceView mVideoView;
    private SurfaceView mCaptureView;

    private AndroidVideoWindowImpl androidVideoWindowImpl;
    /**
     * Snapshots are written to the DCIM folder of external storage; the device list screen is the
     * one that requests storage permission.
     */
    private static String path = Environment.getExternalStorageDirectory() + "/DCIM/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.phone_activity_style);
        setContentView(R.layout.phone_activity_monitor);
        try {
            // Without a device, nothing below runs: no call is placed and Global is not set.
            intercomDevice = (IntercomDeviceInfo) getIntent().getSerializableExtra("intercomDevice");
            if (intercomDevice == null)
                return;
            initView();
            // Must come after initView, which assigns both surfaces.
            fixZOrder(mVideoView, mCaptureView);
            // Builds the listener here so that it exists before onResume registers it with the
            // core.
            linphoneListener();

            initAndroidVideoWindowImpl();
            call(intercomDevice.LocalDirectory);
            // Set only after the call has been started; onDestroy clears it again.
            Global.mMonitoringActivity = this;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        backLayout = findViewById(R.id.monitor_back_ll);
        backLayout.setOnClickListener((View view) -> {
            onBackPressed();
        });
        mVideoView = findViewById(R.id.monitor_video_surface);
        mCaptureView = findViewById(R.id.monitor_video_capture_surface);
        houseCodeText = findViewById(R.id.monitor_house_code_tv);
        houseCodeText.setText(intercomDevice.DeviceName);
        screenshotLayout = findViewById(R.id.monitor_screenshot_ll);
        screenshotLayout.setOnClickListener((View view) -> {
            screenshot();
        });
        screenshotText = findViewById(R.id.monitor_screenshot_tv);
        screenshotImg = findViewById(R.id.monitor_screenshot_iv);
        unlockLayout = findViewById(R.id.monitor_unlock_ll);
        unlockLayout.setOnClickListener((View view) -> {
            unlock();
        });
        unlockText = findViewById(R.id.monitor_unlock_tv);
        unlockImg = findViewById(R.id.monitor_unlock_iv);
    }

    /**
     * Resolves the live call's remote address against the shared contacts manager.
     */
    private void getContactInfo(LinphoneCall call) {
        LinphoneAddress address = call.getRemoteAddress();
        ContactsManager.getInstance().findContactFromAddress(address);
    }

    /**
     * Builds a SIP URI from the device's LocalDirectory, so a value of 0101 becomes sip:D0101@yun.
     * That text is set on an AddressText, which is dialed as an outgoing call.
     */
    private void call(String space_code) {
        SipCoreManager.AddressType address = new AddressText(this, null);
        address.setDisplayedName(null);
        String sip_account = "sip:D" + space_code + "@yun";
        address.setText(sip_account);
        SipCoreManager.getInstance().newOutgoingCall(address);
    }

    private LinphoneCoreListenerBase coreListenerBase;

    /**
     * Only creates the listener; onResume adds it to the core and onStop removes it.
     */
    private void linphoneListener() {
        coreListenerBase = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                Log.i(TAG, "call state: " + state.value() + "==== message: " + message);
                // State changes that arrive while the core holds no call are ignored.
                if (SipCoreManager.getLc().getCallsNb() == 0)
                    return;

                if (state == LinphoneCall.State.IncomingReceived) {
                    //接听到来的电话
                }
                if (state == LinphoneCall.State.Pausing) {
                    //打电话之前本身有一个通话存在，现在电话被挂起
                }
                if (state == LinphoneCall.State.Resuming) {
                    Log.i(TAG, "Resume CALL状态");
                }
                // Each time streams start running, the mic is muted, audio is sent to the speaker
                // and the caller is looked up, so the device is heard without sound going back.
                if (state == LinphoneCall.State.StreamsRunning) {
                    //正在传入媒体，包括视频或音频
                    SipCoreManager.getLc().muteMic(true);
                    toggleSpeaker(true);
                    getContactInfo(call);
                    Log.i(TAG, "正在传入媒体流，包括视频或音频");
                }
                if (state == LinphoneCall.State.CallUpdatedByRemote) {
                    Log.i(TAG, "检测到远端改变通话参数信息，比如由音频切换到视频通话状态");
                }
            }

            @Override
            public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
            }
        };
    }

    /**
     * Replaces the current call's listener so that, when the next video frame is decoded, the
     * local camera of the then-current call is disabled. It does nothing when there is no current
     * call.
     */
    private void stopLocalVideoListener() {
        if (SipCoreManager.getLc().getCurrentCall() != null) {
            SipCoreManager.getLc().getCurrentCall().setListener(new LinphoneCall.LinphoneCallListener() {
                public void tmmbrReceived(LinphoneCall call, int streamIndex, int tmmbr) {
                }

                public void onNextVideoFrameDecoded(LinphoneCall call) {
                    SipCoreManager.getInstance().enableCamera(SipCoreManager.getLc().getCurrentCall(), false);
                }
            });
        }
    }

    /**
     * Bridges the two surfaces to the core. The ready rendering surface becomes the core's video
     * window and the ready preview surface becomes its preview window, and each is detached again
     * when its surface is destroyed. The ready callbacks also replace the stored surface fields.
     */
    private void initAndroidVideoWindowImpl() {
        this.androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, mCaptureView,
                new AndroidVideoWindowImpl.VideoWindowListener() {
                    @Override
                    public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                        LinphoneCore lc = SipCoreManager.getLc();
                        if (lc != null) {
                            lc.setVideoWindow(null);
                        }
                    }

                    @Override
                    public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                        SipCoreManager.getLc().setPreviewWindow(null);
                    }

                    @Override
                    public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                        SipCoreManager.getLc().setVideoWindow(vw);
                        mVideoView = surface;
                    }

                    @Override
                    public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                        mCaptureView = surface;
                        SipCoreManager.getLc().setPreviewWindow(mCaptureView);
                    }
                });
    }

    /**
     * Resumes GL rendering and reattaches the video window. The cast requires the layout's video
     * view to be a GLSurfaceView, and the lock is the same one onStop takes when detaching.
     */
    private void initVideoWindow() {
        if (this.mVideoView != null) {
            ((GLSurfaceView) this.mVideoView).onResume();
        }
        if (this.androidVideoWindowImpl != null) {
            synchronized (this.androidVideoWindowImpl) {
                SipCoreManager.getLc().setVideoWindow(this.androidVideoWindowImpl);
            }
        }
    }

    /**
     * Keeps the local preview drawn above the remote video instead of hidden beneath it.
     */
    private void fixZOrder(SurfaceView video, SurfaceView preview) {
        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true);
    }

    /**
     * Ends the current call if there is one, otherwise the conference, otherwise all calls. Errors
     * are only printed, so back navigation still proceeds.
     */
    private void hangUp() {
        try {
            LinphoneCore lc = SipCoreManager.getLc();
            LinphoneCall currentCall = lc.getCurrentCall();

            if (currentCall != null) {
                lc.terminateCall(currentCall);
            } else if (lc.isInConference()) {
                lc.terminateConference();
            } else {
                lc.terminateAllCalls();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unlock() {
        // Sends # as a DTMF tone on the core's call, then marks the icon and label as selected.
        SipCoreManager.getLc().sendDtmf('#');
        unlockImg.setSelected(true);
        unlockText.setSelected(true);
        Toast.makeText(this, this.getResources().getString(R.string.phone_unlock_successfully), Toast.LENGTH_SHORT).show();
    }

    private void screenshot() {
        // Names the file by the current time in milliseconds, so snapshots taken at different
        // moments get distinct names.
        String name = path + Calendar.getInstance().getTimeInMillis() + ".png";
        // No call before it connects or after the device has hung up: nothing to snap.
        LinphoneCall call = SipCoreManager.getLc().getCurrentCall();
        if (call == null)
            return;
        call.takeSnapshot(name);
        // Has the media scanner index the new file so that media apps can find it.
        mediaScanner(name);
        screenshotImg.setSelected(true);
        screenshotText.setSelected(true);
        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
    }

    /**
     * The argument only sets the speaker flag; audio is routed to the speaker whatever its value.
     */
    private void toggleSpeaker(boolean isEnabled) {
        SipCoreManager.getInstance().routeAudioToSpeaker();
        SipCoreManager.getLc().enableSpeaker(isEnabled);
    }

    private void mediaScanner(String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, null, (String path1, Uri uri) -> Log.i(TAG, "资源刷新成功路径为:" + path1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The core may already be torn down, so the listener is added only when a core exists.
        LinphoneCore lc = SipCoreManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null)
            lc.addListener(this.coreListenerBase);
        if (this.mCaptureView != null)
            SipCoreManager.getLc().setPreviewWindow(this.mCaptureView);
        initVideoWindow();
        // Runs on every resume, so the frame listener lands on whichever call is current at that
        // moment.
        stopLocalVideoListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Detaches the listener and video window and pauses GL rendering; any exception is
            // logged so that onStop still completes.
            LinphoneCore lc = SipCoreManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null)
                lc.removeListener(this.coreListenerBase);
            if (this.androidVideoWindowImpl != null) {
                synchronized (this.androidVideoWindowImpl) {
                    SipCoreManager.getLc().setVideoWindow(null);
                }
            }
            if (this.mVideoView != null) {
                ((GLSurfaceView) this.mVideoView).onPause();
            }
        } catch (Exception e) {
            Log.e(TAG, this.getLocalClassName() + "   " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Global.mMonitoringActivity = null;
        // Sets the SIP status back to online through the shared manager.
        SipCoreManager.getInstance().changeStatusToOnline();
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Ends the call before the screen closes.
        hangUp();
        super.onBackPressed();
    }
}
