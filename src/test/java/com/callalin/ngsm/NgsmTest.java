/*
 * Exercises the Ngsm singleton through its init and run listeners, its typed value handles, and
 * its abuse dialog. Init and run must each answer their listener with result 0. Each created
 * handle holds a long, float or double that set, add and sub change and get reads back, and
 * releasing one handle or all of them makes the old handles fail. The last test calls
 * onAbuseDetect from a thread of its own and checks that pressing OK on the dialog lets that
 * thread finish.
 */
package com.callalin.ngsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;

import com.epicgames.ue4.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NgsmTest {

    @Test
    public void initAndRunReportThroughListeners() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        final List<NgsmResult> results = new ArrayList<NgsmResult>();
        Ngsm ngsm = Ngsm.getInst();
        ngsm.ngsmInit(activity, new Ngsm.OnInitListener() {
            @Override
            public void onInit(NgsmResult ngsmResult) {
                results.add(ngsmResult);
            }
        });
        ngsm.ngsmRun(1, "12345", new Ngsm.OnRunListener() {
            @Override
            public void onRun(NgsmResult ngsmResult) {
                results.add(ngsmResult);
            }
        });
        ngsm.ngsmPause();
        ngsm.ngsmResume();

        // Both listeners have already been called by the time these lines run, so each answers
        // synchronously; pause and resume add no further results.
        assertEquals(2, results.size());
        assertEquals(0, results.get(0).getResult());
        assertEquals(0, results.get(1).getResult());
        assertTrue(ngsm.getNativeVersion().length() > 0);
    }

    @Test
    public void secureValuesAddSubSetPerType() {
        Ngsm ngsm = Ngsm.getInst();
        // Type codes 0, 1 and 2 give long, float and double handles, each non-zero and distinct,
        // and matching the typed calls used below.
        long l = ngsm.ngsmNativeCreateSecuData(0);
        long f = ngsm.ngsmNativeCreateSecuData(1);
        long d = ngsm.ngsmNativeCreateSecuData(2);
        assertTrue(l != 0 && f != 0 && d != 0 && l != f && f != d);

        assertTrue(ngsm.ngsmNativeSetSecuData(l, 100));
        assertTrue(ngsm.ngsmNativeAddSecuData(l, 25));
        assertTrue(ngsm.ngsmNativeSubSecuData(l, 5));
        // 100 + 25 − 5 = 120.
        assertEquals(120, ngsm.ngsmNativeGetSecuData(l));

        assertTrue(ngsm.ngsmNativeSetSecuDataFloat(f, 1.5f));
        assertTrue(ngsm.ngsmNativeAddSecuDataFloat(f, 2.25f));
        assertTrue(ngsm.ngsmNativeSubSecuDataFloat(f, 0.5f));
        // 1.5 + 2.25 − 0.5 = 3.25, which is exact in binary floating point, so a zero delta is
        // enough.
        assertEquals(3.25f, ngsm.ngsmNativeGetSecuDataFloat(f), 0f);

        assertTrue(ngsm.ngsmNativeSetSecuDataDouble(d, -2.5));
        assertTrue(ngsm.ngsmNativeAddSecuDataDouble(d, 10.0));
        assertTrue(ngsm.ngsmNativeSubSecuDataDouble(d, 0.25));
        // −2.5 + 10.0 − 0.25 = 7.25, which is also exact.
        assertEquals(7.25, ngsm.ngsmNativeGetSecuDataDouble(d), 0.0);

        ngsm.ngsmNativeReleaseSecuData(l);
        // After release, the handle's add fails and its get returns 0, while the float handle
        // keeps 3.25.
        assertFalse(ngsm.ngsmNativeAddSecuData(l, 1));
        assertEquals(0, ngsm.ngsmNativeGetSecuData(l));
        assertEquals(3.25f, ngsm.ngsmNativeGetSecuDataFloat(f), 0f);
        ngsm.ngsmNativeReleaseSecuDataAll();
        // Release-all invalidates every remaining handle, including d.
        assertFalse(ngsm.ngsmNativeSetSecuDataDouble(d, 1.0));
        // A handle kept from before never reaches a value made after.
        long n = ngsm.ngsmNativeCreateSecuData(0);
        assertTrue(ngsm.ngsmNativeSetSecuData(n, 7));
        assertFalse(ngsm.ngsmNativeAddSecuData(l, 1));
        // n was created after release-all and keeps its own value, 7.
        assertEquals(7, ngsm.ngsmNativeGetSecuData(n));
    }

    @Test
    public void abuseReportWithoutExitReturnsToTheNativeThreadAfterOk() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        final Ngsm ngsm = Ngsm.getInst();
        ngsm.ngsmInit(activity, null);
        // The native library reports abuse on a thread of its own.
        Thread nativeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ngsm.onAbuseDetect("abuse detected", false);
            }
        });
        nativeThread.start();
        long end = System.currentTimeMillis() + 10000;
        // The dialog appears only once the other thread's report is handled, so the test polls for
        // up to ten seconds.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        final Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        // The click goes through the button's post rather than being performed inline on the test
        // thread.
        ok.post(new Runnable() {
            @Override
            public void run() {
                ok.performClick();
            }
        });
        // onAbuseDetect with false does not return until OK is pressed; join, capped at ten
        // seconds, then confirms the thread has ended.
        nativeThread.join(10000);
        assertFalse(nativeThread.isAlive());
    }
}
