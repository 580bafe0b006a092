/*
 * Drives the face screens against the stub servers. Each test sets Global.mUserName, opens
 * FaceManageActivity and waits with waitFor for the list loaded from the server. It then checks
 * the grid, the toasts, the add screen, the delete dialog or the agreement page. Replies arrive on
 * background threads and reach the views through the main looper, so every check of loaded data
 * goes through waitFor rather than asserting at once. The user name picks the stub data: alice and
 * carol have one face, bob starts with none, and nobody and null fail.
 */
package com.syrenor.sphonelibs.ui;

import static com.syrenor.sphonelibs.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.syrenor.sphonelibs.R;
import com.syrenor.sphonelibs.global.Global;
import com.syrenor.sphonelibs.util.SPDataSet;
import com.syrenor.sphonelibs.weiget.WebImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FaceTest {

    /**
     * Global.mActivity must be set before any screen opens, because the preference reads go
     * through it.
     */
    @Before
    public void setUp() throws Exception {
        StubServers.start();
        Global.mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Set before the build, as Global requires; setup() takes the activity through create, start
     * and resume.
     */
    private static ActivityController<FaceManageActivity> openFaces(String userName) {
        Global.mUserName = userName;
        return Robolectric.buildActivity(FaceManageActivity.class).setup();
    }

    /** The grid once a load has listed the given number of faces. */
    private static GridView faces(Activity activity, int count) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.face_gv);
        // Waiting for the exact count also waits out an earlier adapter, as in the delete test,
        // where the list drops from 1 to 0.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        // Lays out the grid's children, so getChildAt returns item views.
        shadowOf(grid).populateItems();
        return grid;
    }

    private static String faceName(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.phone_face_tv)).getText().toString();
    }

    @Test
    public void facesAreListedWithTheirFirstImage() throws Exception {
        FaceManageActivity activity = openFaces("alice").get();
        GridView grid = faces(activity, 1);

        assertEquals("Alice", faceName(grid, 0));
        WebImageView image = grid.getChildAt(0).findViewById(R.id.phone_face_wiv);
        // The image loads on its own thread and posts the bitmap, so the drawable appears only
        // after waitFor idles the looper.
        waitFor(() -> image.getDrawable() != null);
        // Opening the face screen is expected to leave the agreement flag true in the config
        // preferences.
        assertTrue(SPDataSet.ReadSPData_boolean("config", "agreement"));
        assertEquals(View.GONE, activity.findViewById(R.id.face_loading_pb).getVisibility());
    }

    @Test
    public void failedFaceLoadsToast() throws Exception {
        // A user the server does not know and a missing user name must both hide the spinner and
        // leave the grid without an adapter.
        for (String userName : new String[]{"nobody", null}) {
            FaceManageActivity activity = openFaces(userName).get();
            waitFor(() -> activity.findViewById(R.id.face_loading_pb).getVisibility() == View.GONE);
            assertNull(((GridView) activity.findViewById(R.id.face_gv)).getAdapter());
        }
        // One toast per failed load, two in all.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.phone_fail_to_load_data), ShadowToast.getTextOfLatestToast());
    }

    private static FaceAddActivity openAdd(Activity faces) {
        faces.findViewById(R.id.more_ll).performClick();
        // Robolectric records the intent without launching it, so the add screen is built from
        // that intent by hand.
        Intent intent = shadowOf(faces).getNextStartedActivity();
        return Robolectric.buildActivity(FaceAddActivity.class, intent).setup().get();
    }

    private static void takePhoto(FaceAddActivity add) {
        // Granted first, so the tap goes straight to the capture intent instead of to the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.face_add_photo_iv).performClick();
        Intent capture = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Delivers a 64 x 64 bitmap under the "data" key, the key that onActivityResult reads.
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    @Test
    public void addedFaceShowsUpOnReturn() throws Exception {
        ActivityController<FaceManageActivity> controller = openFaces("bob");
        faces(controller.get(), 0);
        FaceAddActivity add = openAdd(controller.get());

        add.findViewById(R.id.face_add_submit_tv).performClick();
        // Submitting without a photo only shows a toast and sends nothing.
        assertEquals(add.getString(R.string.phone_take_a_photo_first), ShadowToast.getTextOfLatestToast());

        takePhoto(add);
        ((EditText) add.findViewById(R.id.face_add_name_et)).setText("Bob");
        add.findViewById(R.id.face_add_submit_tv).performClick();
        // The screen finishes only after a "SUCCESS" reply.
        waitFor(add::isFinishing);

        // Pausing and resuming is expected to reload the list, which now holds Bob.
        controller.pause().resume();
        assertEquals("Bob", faceName(faces(controller.get(), 1), 0));
    }

    @Test
    public void addingForAnUnknownUserToasts() throws Exception {
        FaceAddActivity add = openAdd(openFaces("nobody").get());
        takePhoto(add);
        add.findViewById(R.id.face_add_submit_tv).performClick();
        // The failure toast appears only after the reply, and the screen stays open.
        waitFor(() -> add.getString(R.string.phone_fail_to_add_face).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheFace() throws Exception {
        FaceManageActivity activity = openFaces("carol").get();
        GridView grid = faces(activity, 1);

        grid.getChildAt(0).findViewById(R.id.phone_face_del_ll).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is built from the face's UserName, so it must contain Carol.
        assertTrue(((TextView) dialog.findViewById(R.id.tip_content_tv)).getText().toString().contains("Carol"));
        dialog.findViewById(R.id.tip_cancel_tv).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and leaves the list as it was.
        assertEquals(1, grid.getAdapter().getCount());

        grid.getChildAt(0).findViewById(R.id.phone_face_del_ll).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tip_confirm_tv).performClick();
        assertFalse(dialog.isShowing());
        // Confirm closes the dialog, and the reloaded list is empty.
        faces(activity, 0);
    }

    @Test
    public void agreementShowsTheBundledPage() throws Exception {
        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.title_tv);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertTrue(title.getText().toString().contains("人脸信息采集协议"));
        WebView page = activity.findViewById(R.id.agreement_wv);
        // The page comes from the app's assets; opening the asset shows that it is bundled.
        assertEquals("file:///android_asset/hdl_fv_face_agreement.html", shadowOf(page).getLastLoadedUrl());
        activity.getAssets().open("hdl_fv_face_agreement.html").close();

        activity.findViewById(R.id.back_ll).performClick();
        // Back finishes the screen.
        assertTrue(activity.isFinishing());
    }
}
