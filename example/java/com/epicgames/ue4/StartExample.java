package com.epicgames.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.callalin.npaccount.NPAForUnreal;
import toyserver.AccountServer;

/**
 * The start: launches GameActivity under Robolectric, plays the engine's part by calling the
 * bridge the way native code would, and prints every result the engine stand-in receives.
 * Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AccountServer accountServer = new AccountServer();
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("NPAccountServerURL", accountServer.getURL());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("GameActivity started, NPAForUnreal initialised");

        NPAForUnreal.setOptions("{\"skipPushAgree\":true}");
        System.out.println("getOptions -> " + NPAForUnreal.getOptions());
        NPAForUnreal.setCountry(1);
        System.out.println("getCountry -> " + NPAForUnreal.getCountry() + " (" + NPAForUnreal.getCountryLetterCode() + ")");
        NPAForUnreal.setLocale(3);
        System.out.println("getLocale -> " + NPAForUnreal.getLocale());

        NPAForUnreal.sendMessageToUnreal("{\"message\":\"hello from the start\"}");
        idle();

        NPAForUnreal.enterToy(activity);
        await(2);
        NPAForUnreal.login(activity, 9999);
        await(3);
        NPAForUnreal.getUserInfo(activity);
        await(4);

        // Login through the stand-in of an outside sign-in service (type 101).
        NPAForUnreal.login(activity, 101);
        await(5);

        for (GameActivity.EngineResult result : GameActivity.results) {
            System.out.println("engine received: " + result);
        }
        accountServer.stop();
    }

    /** Idles the main looper until the engine has received this many results in all. */
    private static void await(int count) throws InterruptedException {
        for (int i = 0; i < 2000 && GameActivity.results.size() < count; i++) {
            idle();
            Thread.sleep(5);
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
