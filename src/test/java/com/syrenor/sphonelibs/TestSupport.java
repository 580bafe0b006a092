/*
 * Tests call waitFor after starting work whose results background threads post back to the main
 * looper.
 */
package com.syrenor.sphonelibs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the condition holds, while replies arrive on other threads. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks already queued on the main looper, such as runOnUiThread callbacks,
            // before checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // After ten seconds the failure message shows the latest toast, which often explains
            // what went wrong.
            if (System.currentTimeMillis() > deadline)
                fail("timed out, last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            Thread.sleep(20);
        }
    }
}
