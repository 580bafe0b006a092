/*
 * Incoming video call screen built on the shared SIP core. onCreate closes any monitoring screen
 * held in Global, finds the views, puts the preview above the remote video, and builds the
 * listener and video window wrapper. onResume attaches them to the core, picks the ringing call,
 * labels the caller and re-arms the first-frame camera shutoff. answer() accepts that call with
 * video and speaker on and enables unlock and snapshot. hangUp() ends the current call, a
 * conference, or all calls. onStop detaches the listener and render window.
 */
package com.syrenor.sphonelibs.ui;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.global.Global;
import com.syronor.sdk.ContactsManager;
import com.syronor.sdk.LinphoneContact;
import com.syronor.sdk.SipCoreManager;
import com.syronor.sdk.SipCoreUtils;

import java.util.Calendar;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class CallActivity extends Activity {

    private LinearLayout backLayout;

    private SurfaceView mVideoView;
    private SurfaceView mCaptureView;

    private TextView nameText;
    private TextView houseCodeText;
    private Chronometer phoneChronometer;

    private LinearLayout answerLayout;
    private LinearLayout hangupLayout;
    private ImageView unlockImg;
    private ImageView screenshotImg;

    /**
     * Ringing call chosen in onResume and accepted by answer(); while null, answer() does nothing
     * and the caller label is left unset.
     */
    private LinphoneCall mCall;
    /**
     * Built once in onCreate, added to the core in onResume and removed in onStop, so callbacks
     * arrive only between those two.
     */
    private LinphoneCoreListenerBase coreListenerBase;
    private static final String TAG = "SPhone Answer";

    /**
     * Snapshot folder; screenshot() appends the current epoch milliseconds and ".png", so a time
     * value of 123456 gives ".../DCIM/123456.png".
     */
    private static String path = Environment.getExternalStorageDirectory() + "/DCIM/";

    /**
     * Reports when each surface is ready or destroyed, so the core only gets a live window; it is
     * also the lock object around setVideoWindow in initVideoWindow and onStop.
     */
    private AndroidVideoWindowImpl androidVideoWindowImpl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only one call-related screen stays open: a monitoring screen still held in Global is
        // finished before this one is shown.
        if (Global.mMonitoringActivity != null)
            Global.mMonitoringActivity.finish();
        setTheme(R.style.phone_activity_style);
        setContentView(R.layout.phone_activity_call);
        initView();
        // Set right after the views are found, because SurfaceView z-order must be chosen before
        // the surfaces are attached to the window.
        fixZOrder(mVideoView, mCaptureView);
        linphoneListener();
        initAndroidVideoWindowImpl();
    }

    /**
     * Labels the remote party with a matching contact's full name, or with the address display
     * name when no contact matches.
     */
    private void getContactInfo() {
        if (mCall == null)
            return;
        LinphoneAddress rAddress = mCall.getRemoteAddress();
        LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(rAddress);
        if (contact != null) {
            houseCodeText.setText(contact.getFullName());
        } else {
            houseCodeText.setText(SipCoreUtils.getAddressDisplayName(rAddress));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinphoneCore lc = SipCoreManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.addListener(coreListenerBase);
        }
        // Picks the first call still in IncomingReceived. When none is ringing, mCall keeps
        // whatever it held before, because it is only assigned inside the loop.
        if (SipCoreManager.getLcIfManagerNotDestroyedOrNull() != null) {
            List<LinphoneCall> calls = SipCoreUtils.getLinphoneCalls(SipCoreManager.getLc());
            for (LinphoneCall call : calls) {
                if (LinphoneCall.State.IncomingReceived == call.getState()) {
                    mCall = call;
                    break;
                }
            }
        }
        getContactInfo();
        // Reattaches the preview, then initVideoWindow resumes GL rendering and gives the core
        // back the render window that onStop detached.
        if (mCaptureView != null) {
            SipCoreManager.getLc().setPreviewWindow(mCaptureView);
        }
        initVideoWindow();
        // Re-armed on each resume because the listener goes onto whichever call is current at that
        // moment.
        stopLocalVideoListener();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Each step undoes one done in onResume. Any exception is only logged, so a failure here
        // doesn't escape onStop.
        try {
            LinphoneCore lc = SipCoreManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                lc.removeListener(coreListenerBase);
            }
            if (androidVideoWindowImpl != null) {
                synchronized (androidVideoWindowImpl) {
                    SipCoreManager.getLc().setVideoWindow(null);
                }
            }
            if (mVideoView != null) {
                // The render surface is used as a GLSurfaceView; pausing it stops its render
                // thread while hidden, and initVideoWindow resumes it.
                GLSurfaceView view = (GLSurfaceView) mVideoView;
                view.onPause();
            }
        } catch (Exception e) {
            Log.e(TAG, this.getLocalClassName() + "   " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SipCoreManager.getInstance().changeStatusToOnline();
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // Back both closes the screen and ends the call, so leaving this way doesn't keep the call
        // running behind it.
        super.onBackPressed();
        hangUp();
    }

    private void initView() {
        backLayout = findViewById(R.id.back_ll);
        // Routed through onBackPressed, so the back row also hangs up.
        backLayout.setOnClickListener(v -> onBackPressed());
        nameText = findViewById(R.id.call_name_tv);
        houseCodeText = findViewById(R.id.call_house_code_tv);

        phoneChronometer = findViewById(R.id.phone_chronometer);

        answerLayout = findViewById(R.id.call_answer_ll);
        answerLayout.setOnClickListener(v -> answer());

        hangupLayout = findViewById(R.id.call_hangup_ll);
        hangupLayout.setOnClickListener(v -> {
            hangUp();
            finish();
        });

        unlockImg = findViewById(R.id.call_unlock_iv);
        // Unlock and snapshot stay disabled until answer() accepts the call, since both act on an
        // active call.
        unlockImg.setEnabled(false);
        unlockImg.setOnClickListener(v -> unlock());

        screenshotImg = findViewById(R.id.call_screenshot_iv);
        screenshotImg.setEnabled(false);
        screenshotImg.setOnClickListener(v -> screenshot());

        mVideoView = findViewById(R.id.call_video_surface);
        mCaptureView = findViewById(R.id.call_video_capture_surface);
    }

    private void linphoneListener() {
        coreListenerBase = new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, final LinphoneCall call, LinphoneCall.State cstate, String message) {
                Log.e(TAG, "call state: " + cstate.value() + "==== message: " + message);

                // No calls left: close the screen
                if (SipCoreManager.getLc().getCallsNb() == 0) {
                    finish();
                    return;
                }
                if (cstate == LinphoneCall.State.IncomingReceived) {
                }
                if (cstate == LinphoneCall.State.Paused || cstate == LinphoneCall.State.PausedByRemote) {
                } else if (cstate == LinphoneCall.State.Pausing) {

                }
                // The branches below only log; none of them changes the screen.
                if (cstate == LinphoneCall.State.Resuming) {
                    Log.e(TAG, "Resume CALL\u72b6\u6001");
                }
                if (cstate == LinphoneCall.State.StreamsRunning) {
                    Log.e(TAG, "\u6b63\u5728\u4f20\u5165\u5a92\u4f53\u6d41\uff0c\u5305\u62ec\u89c6\u9891\u6216\u97f3\u9891");
                }
                if (cstate == LinphoneCall.State.CallUpdatedByRemote) {
                    Log.e(TAG, "\u68c0\u6d4b\u5230\u8fdc\u7aef\u6539\u53d8\u901a\u8bdd\u53c2\u6570\u4fe1\u606f\uff0c\u6bd4\u5982\u7531\u97f3\u9891\u5207\u6362\u5230\u89c6\u9891\u901a\u8bdd\u72b6\u6001");
                }
            }

            @Override
            public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
            }
        };
    }

    // Turns off the local camera once the first remote video frame is decoded
    private void stopLocalVideoListener() {
        // Installs nothing when the core has no current call; a later resume tries again.
        if (SipCoreManager.getLc().getCurrentCall() != null) {
            SipCoreManager.getLc().getCurrentCall().setListener(new LinphoneCall.LinphoneCallListener() {
                @Override
                public void onNextVideoFrameDecoded(LinphoneCall linphoneCall) {
                    // Looks up the current call again instead of using the callback's argument,
                    // and switches its camera off.
                    SipCoreManager.getInstance().enableCamera(SipCoreManager.getLc().getCurrentCall(), false);
                }

                @Override
                public void tmmbrReceived(LinphoneCall call, int streamIndex, int tmmbr) {
                }
            });
        }
    }

    /**
     * Keeps the fields and the core in step with surface lifetime. A ready render surface becomes
     * the core's video window and replaces mVideoView. A ready preview surface replaces
     * mCaptureView and becomes the preview window. Each destroyed surface clears the matching core
     * setting.
     */
    private void initAndroidVideoWindowImpl() {
        androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, mCaptureView, new AndroidVideoWindowImpl.VideoWindowListener() {

            @Override
            public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                SipCoreManager.getLc().setVideoWindow(vw);
                mVideoView = surface;
            }

            @Override
            public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                LinphoneCore lc = SipCoreManager.getLc();
                // Only this callback checks the core for null, since surface teardown can run
                // while the screen is being destroyed.
                if (lc != null) {
                    lc.setVideoWindow(null);
                }
            }

            @Override
            public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                mCaptureView = surface;
                SipCoreManager.getLc().setPreviewWindow(mCaptureView);
            }

            @Override
            public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                SipCoreManager.getLc().setPreviewWindow(null);
            }
        });
    }

    private void initVideoWindow() {
        if (mVideoView != null) {
            GLSurfaceView view = (GLSurfaceView) mVideoView;
            view.onResume();
        }
        if (androidVideoWindowImpl != null) {
            // The same object is locked in onStop when the window is cleared.
            synchronized (androidVideoWindowImpl) {
                SipCoreManager.getLc().setVideoWindow(androidVideoWindowImpl);
            }
        }
    }

    // Keeps the local preview drawn above the remote video
    private void fixZOrder(SurfaceView video, SurfaceView preview) {
        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true);
    }

    /**
     * Turns video on in the call's params and core-wide (both flags true), selects video device
     * index 1, then accepts mCall. Everything after acceptCall runs only if no
     * LinphoneCoreException is thrown, so a failed accept leaves unlock, snapshot and the timer
     * disabled.
     */
    private void answer() {
        LinphoneCore lCore = SipCoreManager.getLc();
        // The ringing call picked in onResume: the core's current call may be another one.
        LinphoneCall call = mCall;
        if (call != null) {
            try {
                call.getCurrentParams().setVideoEnabled(true);
                SipCoreManager.getLc().enableVideo(true, true);
                SipCoreManager.getLc().setVideoDevice(1);
                lCore.acceptCall(call);
                unlockImg.setEnabled(true);
                screenshotImg.setEnabled(true);
                phoneChronometer.setVisibility(View.VISIBLE);
                // The timer counts from acceptance, since its base is the current elapsed-realtime
                // clock.
                phoneChronometer.setBase(SystemClock.elapsedRealtime());
                phoneChronometer.start();
                toggleSpeaker(true);
                // Only an accepted call hides the answer controls.
                findViewById(R.id.call_answer_parent_ll).setVisibility(View.GONE);
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the narrowest thing active: the current call if there is one, else the conference, else
     * every call. Errors are printed and swallowed because this also runs from Back while the
     * screen is finishing.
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

    // Unlocking is signalled to the remote side with DTMF '#'
    private void unlock() {
        SipCoreManager.getLc().sendDtmf('#');
        // The button is marked selected as feedback; nothing in this screen clears it.
        unlockImg.setSelected(true);
    }

    private void screenshot() {

        String pictureName = path + Calendar.getInstance().getTimeInMillis() + ".png";

        // Needs a current call, which is why the button is enabled only after answer().
        SipCoreManager.getLc().getCurrentCall().takeSnapshot(pictureName);

        mediaScanner(pictureName);
        screenshotImg.setSelected(true);
        Toast.makeText(this, pictureName, Toast.LENGTH_LONG).show();

    }

    /**
     * First routes audio to the speaker through the manager, then sets the core's speaker flag;
     * answer() passes true.
     */
    private void toggleSpeaker(boolean isEnabled) {
        SipCoreManager.getInstance().routeAudioToSpeaker();
        SipCoreManager.getLc().enableSpeaker(isEnabled);
    }

    // Makes the saved snapshot visible in the media library
    private void mediaScanner(String path) {
        // The callback runs once the scan finishes and logs the scanned path.
        MediaScannerConnection.scanFile(this, new String[]{path}, null, (s, uri) -> Log.i(TAG, "\u8d44\u6e90\u5237\u65b0\u6210\u529f\u8def\u5f84\u4e3a:" + s));
    }

}
