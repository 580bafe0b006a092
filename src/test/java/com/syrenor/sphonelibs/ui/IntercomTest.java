/*
 * Robolectric tests for the intercom screens: the device list, the monitor screen opened from a
 * device row, and the temporary password screen opened from the list's last row. The static
 * Global.mUserName is set before each list activity is built, and it decides which devices load; a
 * null name makes the load fail. Loading is asynchronous, so tests poll with waitFor until the
 * adapter is set or the progress view is hidden. Tests that need a call first create a SipService
 * so that SipCoreManager.getLc() returns a core, and tearDown destroys it.
 */
package com.syrenor.sphonelibs.ui;

import static com.syrenor.sphonelibs.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.bean.IntercomDeviceInfo;
import com.syrenor.sphonelibs.global.Global;
import com.syronor.sdk.SipCoreManager;
import com.syronor.sdk.SipService;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class IntercomTest {

    /**
     * Set only by the tests that need the SIP core; it stays null elsewhere, so tearDown skips it.
     */
    private ServiceController<SipService> service;

    @Before
    public void startServers() throws Exception {
        // Runs before every test, including tests that never reach the network.
        StubServers.start();
    }

    @After
    public void tearDown() {
        // Tests that never created a service leave this null.
        if (service != null)
            service.destroy();
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // view has no such child.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Alice's device list once it has loaded. */
    private ListView loadDevices(IntercomDeviceActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.video_device_lv);
        // The adapter is only set once the load succeeds; on a failed load this wait never ends,
        // so failure tests wait on the progress view instead.
        waitFor(() -> list.getAdapter() != null);
        // Robolectric runs no layout pass, so without this getChildAt would find no rows.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void devicesAreListedWithTheQrEntryLast() throws Exception {
        // Must be set before the activity is built, because the load started in setup() reads it.
        Global.mUserName = "alice";
        IntercomDeviceActivity activity = Robolectric.buildActivity(IntercomDeviceActivity.class).setup().get();
        ListView list = loadDevices(activity);

        // Two devices plus the QR entry appended after them.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("North gate", text(list.getChildAt(0), R.id.device_space_tv));
        assertEquals("Building 2 entrance", text(list.getChildAt(1), R.id.device_space_tv));
        // The QR row shows the QR-code string as its name and carries an icon, unlike the device
        // rows.
        assertEquals(activity.getString(R.string.phone_qr_code), text(list.getChildAt(2), R.id.device_name_tv));
        assertNotNull(((ImageView) list.getChildAt(2).findViewById(R.id.device_icon_iv)).getDrawable());
        // The progress view is hidden once the list has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.video_progress_ll).getVisibility());

        // The QR row's view, recycled for a device, shows that device alone.
        View row = list.getAdapter().getView(0, list.getChildAt(2), list);
        // Binding position 0 onto the QR row's view must overwrite every field that row had set.
        assertEquals("Garden Court", text(row, R.id.device_name_tv));
        assertEquals("North gate", text(row, R.id.device_space_tv));
        // A device row shows its space label, which the QR row may have hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.device_space_tv).getVisibility());
        // The icon the QR row set must be cleared, or a recycled device row would keep it.
        assertNull(((ImageView) row.findViewById(R.id.device_icon_iv)).getDrawable());
    }

    @Test
    public void failedDeviceLoadListsNothing() throws Exception {
        // With no user name the load fails and no adapter is ever set.
        Global.mUserName = null;
        IntercomDeviceActivity activity = Robolectric.buildActivity(IntercomDeviceActivity.class).setup().get();
        // Waits for the progress view to hide, because the adapter never appears on failure.
        waitFor(() -> activity.findViewById(R.id.video_progress_ll).getVisibility() == View.GONE);
        assertNull(((ListView) activity.findViewById(R.id.video_device_lv)).getAdapter());
    }

    @Test
    public void deviceIsMonitoredUnlockedSnappedAndLeft() throws Exception {
        // The service is created before the monitor screen opens, because that screen places its
        // call on the core this fetches.
        service = Robolectric.buildService(SipService.class).create();
        LinphoneCore lc = SipCoreManager.getLc();
        Global.mUserName = "alice";
        IntercomDeviceActivity devices = Robolectric.buildActivity(IntercomDeviceActivity.class).setup().get();
        shadowOf(loadDevices(devices)).performItemClick(0);
        // Robolectric records the started intent without launching it, so the test builds
        // MonitorActivity from that intent itself.
        Intent started = shadowOf(devices).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), started.getComponent().getClassName());

        MonitorActivity activity = Robolectric.buildActivity(MonitorActivity.class, started).setup().get();
        // The header shows the device's space label, the same text the list row showed.
        assertEquals("North gate", text(activity.getWindow().getDecorView(), R.id.monitor_house_code_tv));
        LinphoneCall call = lc.getCurrentCall();
        // This is the account that getKeyCase's getAccountByKey returns for local directory 0101
        // in WebApiTest.
        assertEquals("sip:D0101@yun", call.getRemoteAddress().asStringUriOnly());
        assertTrue(call.getCurrentParams().getVideoEnabled());
        // The core answers outgoing calls in tasks posted to the main looper, so the state stays
        // OutgoingInit until the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        // Monitoring is one-way: the microphone is muted, the speaker is on and the camera is off.
        assertTrue(lc.isMicMuted());
        assertTrue(lc.isSpeakerEnabled());
        assertFalse(call.cameraEnabled());

        activity.findViewById(R.id.monitor_unlock_ll).performClick();
        // Unlocking sends one "#" DTMF digit on the monitored call.
        assertEquals("#", call.getDtmfsSent());
        assertEquals(activity.getString(R.string.phone_unlock_successfully), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.monitor_screenshot_ll).performClick();
        // The screenshot toast's text is the path of the saved file.
        File snapshot = new File(ShadowToast.getTextOfLatestToast());
        // The file lands in a folder named DCIM and must not be empty.
        assertTrue(snapshot.getParent().endsWith("DCIM") && snapshot.length() > 0);

        activity.onBackPressed();
        // terminateCall removes the call at once, so the count is 0 before the looper runs.
        assertEquals(0, lc.getCallsNb());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void snapshotAfterTheDeviceHangsUpTakesNothing() {
        service = Robolectric.buildService(SipService.class).create();
        LinphoneCore lc = SipCoreManager.getLc();
        // Only LocalDirectory is set, and the screen is opened directly without going through the
        // list.
        IntercomDeviceInfo device = new IntercomDeviceInfo();
        device.LocalDirectory = "0101";
        MonitorActivity activity = Robolectric.buildActivity(MonitorActivity.class,
                new Intent().putExtra("intercomDevice", device)).setup().get();
        // The device side hangs up; running the looper then delivers CallEnd and CallReleased to
        // the screen.
        lc.terminateCall(lc.getCurrentCall());
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.monitor_screenshot_ll).performClick();
        // The screenshot button must not stay selected once there is no call to snap.
        assertFalse(activity.findViewById(R.id.monitor_screenshot_iv).isSelected());
        // No toast at all was shown in this test, so no path was reported.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private TemporaryPasswordActivity openPassword(Intent intent) throws InterruptedException {
        TemporaryPasswordActivity activity = Robolectric.buildActivity(TemporaryPasswordActivity.class, intent).setup().get();
        // Returns once loading ends, whether it succeeded or failed.
        waitFor(() -> activity.findViewById(R.id.video_progress_ll).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void temporaryPasswordShowsMaskedWithItsQrCode() throws Exception {
        Global.mUserName = "alice";
        IntercomDeviceActivity devices = Robolectric.buildActivity(IntercomDeviceActivity.class).setup().get();
        // Row 2 is the QR entry, which opens the password screen.
        shadowOf(loadDevices(devices)).performItemClick(2);
        TemporaryPasswordActivity activity = openPassword(shadowOf(devices).getNextStartedActivity());

        TextView password = activity.findViewById(R.id.temp_pwd_tv);
        ImageView eyes = activity.findViewById(R.id.temp_pwd_eyes_iv);
        ImageView qr = activity.findViewById(R.id.temp_pwd_qr_code_iv);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The password starts masked as six asterisks.
        assertEquals("******", password.getText().toString());

        // The first click on the eye reveals the six digits.
        eyes.performClick();
        String shown = password.getText().toString();
        assertTrue(shown.matches("\\d{6}"));
        // The QR image is read back pixel by pixel and decoded with ZXing.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE tells the reader that the image holds only the code, with no surrounding
        // scene; the decoded text must equal the revealed password.
        assertEquals(shown, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());

        // A second click masks the password again.
        eyes.performClick();
        assertEquals("******", password.getText().toString());
    }

    @Test
    public void temporaryPasswordWithoutDevicesIsRefused() throws Exception {
        // An intent without device data must be refused with a toast, and the password view stays
        // hidden.
        TemporaryPasswordActivity activity = openPassword(new Intent());
        assertEquals(activity.getString(R.string.phone_fail_to_create_a_temporary_password), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.temp_pwd_tv).getVisibility());
    }
}
