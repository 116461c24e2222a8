/*
 * Checks the bridge without a server: a message sent to the engine arrives as a
 * RecvRemoteNotification result, and the options, country and locale setters keep their last valid
 * value. setUp clears the static results list before building a fresh GameActivity, so each test
 * sees only its own results.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.callalin.toy.api.request.NXToyRequestType;

@RunWith(RobolectricTestRunner.class)
public class BridgeStartTest {

    @Before
    public void setUp() {
        GameActivity.results.clear();
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    @Test
    public void postedResultReachesEngine() {
        NPAForUnreal.sendMessageToUnreal("{\"message\":\"hello\"}");
        // The result is recorded only once the main looper runs, hence the idle before counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, GameActivity.results.size());
        GameActivity.EngineResult result = GameActivity.results.get(0);
        assertEquals(NXToyRequestType.RecvRemoteNotification.getCode(), result.requestTag);
        assertTrue(result.json, result.json.contains("\"message\":\"hello\""));
    }

    @Test
    public void optionsCountryAndLocaleRoundTrip() {
        assertEquals("{\"skipPushAgree\":false}", NPAForUnreal.getOptions());
        NPAForUnreal.setOptions("{\"skipPushAgree\":true}");
        // Text that is not JSON is ignored, so the earlier true stays.
        NPAForUnreal.setOptions("not json");
        assertEquals("{\"skipPushAgree\":true}", NPAForUnreal.getOptions());

        NPAForUnreal.setCountry(2);
        // 999 is ignored and 2 stays, which reads as JP in both the bridge and NXToyLocaleManager.
        NPAForUnreal.setCountry(999);
        assertEquals(2, NPAForUnreal.getCountry());
        assertEquals("JP", NPAForUnreal.getCountryLetterCode());
        assertEquals(NPAForUnreal.getCountry(), NXToyLocaleManager.getInstance().getCountry().getCountryCodeNumber());

        NPAForUnreal.setLocale(3);
        // -1 is ignored, and locale 3 appears in the platform info as en_US.
        NPAForUnreal.setLocale(-1);
        assertEquals(3, NPAForUnreal.getLocale());
        assertEquals("en_US", kr.co.callalin.toy.api.request.tools.platforminfo.NXToyPlatformInfo
                .getDefaultPlatformInfo().getLocale().getLocaleCode());
    }
}
