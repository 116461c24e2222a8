package com.epicgames.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.callalin.npaccount.NPAForUnreal;

/**
 * The start: launches GameActivity under Robolectric, plays the engine's part by calling the
 * bridge the way native code would, and prints every result the engine stand-in receives.
 * Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Robolectric.buildActivity(GameActivity.class).setup();
        System.out.println("GameActivity started, NPAForUnreal initialised");

        NPAForUnreal.setOptions("{\"skipPushAgree\":true}");
        System.out.println("getOptions -> " + NPAForUnreal.getOptions());
        NPAForUnreal.setCountry(1);
        System.out.println("getCountry -> " + NPAForUnreal.getCountry() + " (" + NPAForUnreal.getCountryLetterCode() + ")");
        NPAForUnreal.setLocale(3);
        System.out.println("getLocale -> " + NPAForUnreal.getLocale());

        NPAForUnreal.sendMessageToUnreal("{\"message\":\"hello from the start\"}");
        idle();

        for (GameActivity.EngineResult result : GameActivity.results) {
            System.out.println("engine received: " + result);
        }
    }

    /** ID SDK: configuration, then endpoints, through AppConfigurator against the ID service stand-in. */
    @Test
    public void idSdkConfiguration() throws Exception {
        com.alnolin.idservice.IdServiceStandIn idService = new com.alnolin.idservice.IdServiceStandIn();
        idService.addApp("quest", "kids");
        final java.util.List<String> outcome = new java.util.ArrayList<String>();
        com.alnolin.android.sdk.legoid.Interfaces.IAppConfigurator observer = new com.alnolin.android.sdk.legoid.Interfaces.IAppConfigurator() {
            public void onApConfiguratorComplete() { outcome.add("complete"); }
            public void onAppConfiguratorFailed(String errorMsg) { outcome.add("failed: " + errorMsg); }
            public void onAppConfiguratorRequestFailed(com.alnolin.android.sdk.core.ConnectionErrors error, String errorMsg) { outcome.add("request failed: " + error + " " + errorMsg); }
            public void onAppConfiguratorRequestCancelled(Boolean cancelled) { outcome.add("cancelled"); }
        };
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        new com.alnolin.android.sdk.legoid.AppConfigurator(observer, activity, idService.url("/config/quest")).executeRequest();
        for (int i = 0; i < 500 && outcome.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        System.out.println("ID SDK configuration -> " + outcome + ", experience=" + com.alnolin.android.sdk.core.CoreSettings.EXPERIENCE
                + ", endpoints ready=" + com.alnolin.android.sdk.core.CoreSettings.getInstance().isEndpointReady()
                + ", login page=" + com.alnolin.android.sdk.core.LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("MobileLoginUrl"));
        idService.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
