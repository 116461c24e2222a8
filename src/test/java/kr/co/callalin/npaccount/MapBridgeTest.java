/*
 * Runs the analytics bridge calls end to end under Robolectric and checks what an AnalyticsServer
 * on the test machine receives as batches, events and error reports. setUp clears the library's
 * static singletons before starting the server and a GameActivity, so no state carries over
 * between tests. config() rewrites the built-in schema so its servers point at that server, and
 * mapInit() starts the library and waits for the launch batch. Sending happens off the main
 * thread, so tests run the main looper and poll with waitFor for up to 15 s. Fixed 1.5 s sleeps
 * appear only where a test checks that nothing more was sent.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.NxSignal;
import com.lanlevel.nxsignal.adapters.NxAdapterManager;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxErrorHandler;
import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.server.AnalyticsServer;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.stats.NPMapWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The map* bridge calls against the analytics stand-in, with the built-in schema's URLs pointed
 * at it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapBridgeTest {

    /**
     * Key the signature of launches started through mapInit is checked against; the built-in start
     * test removes the NPAccountMapApiKey meta-data and expects a different key.
     */
    private static final String MANIFEST_KEY = "lqc-android-map-key";
    /**
     * A valid econ_f payload; invalidEventsAreDroppedAndReported builds each bad variant by text
     * replacement, so fragments such as ",\"source\":\"quest\"", "earn", "gold" and "5," must stay
     * exactly as written.
     */
    private static final String ECON = "{\"econ_type\":\"earn\",\"virtual_currency_type\":\"gold\","
            + "\"virtual_currency_amount\":5,\"virtual_currency_balance\":105,\"source\":\"quest\"}";

    /**
     * Reassigned when a test simulates a restart; tearDown stops whichever instance is current at
     * the end.
     */
    private AnalyticsServer server;
    private ActivityController<GameActivity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the server and activity exist, so the activity's start sees a library with
        // no leftover singletons.
        restartLibrary();
        server = AnalyticsServer.start();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventsArriveInOneBatchWithGeneratedValuesWhenTriggered() throws Exception {
        mapInit();
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON);
        idle();
        // Gives any background send time to happen, so the single-batch check proves econ_f stayed
        // queued rather than merely arriving late.
        Thread.sleep(1500);
        assertEquals("econ_f is no trigger and waits", 1, server.getBatches().size());

        NPAForUnreal.mapReportRevenueEvent("gem_pack_10", "$0.99", "en_US", "receipt-1", "google",
                "currency", "{\"quantity_purchased\":2}");
        // purchase_f triggers a flush, so the held econ_f goes out with it as batch 2, econ first
        // and purchase second.
        waitFor("purchase batch", () -> server.getBatches().size() == 2);

        List<JSONObject> batch = server.getBatches().get(1);
        assertEquals(2, batch.size());
        JSONObject econ = batch.get(0);
        JSONObject purchase = batch.get(1);
        String deviceId = NPAForUnreal.mapGetNexonDeviceId();
        assertEquals("econ_f", econ.getString("event_type"));
        assertEquals(deviceId, econ.getString("nexon_device_id"));
        // The signature is derived from the manifest key and the device id, so it changes whenever
        // the id changes.
        assertEquals(AnalyticsServer.signature(MANIFEST_KEY, deviceId), econ.getString("signature"));
        assertEquals("dev", econ.getString("env"));
        assertEquals("1.0", econ.getString("app_version"));
        assertEquals("your_partner_id", econ.getString("partner_id"));
        assertFalse(econ.getBoolean("batch_offline"));
        assertTrue(econ.getLong("session_id") > 0);
        assertEquals(5, econ.getInt("virtual_currency_amount"));
        assertEquals("purchase_f", purchase.getString("event_type"));
        assertEquals("gem_pack_10", purchase.getString("iap_sku"));
        assertEquals(2, purchase.getInt("quantity_purchased"));
        assertEquals(deviceId, purchase.getString("nexon_device_id"));
    }

    @Test
    public void invalidEventsAreDroppedAndReported() throws Exception {
        mapInit();
        // Only the silver variant of these six econ-style calls is accepted, as the batch check
        // shows; the others use an unknown type, drop source, add an extra key, change econ_type
        // or send the amount as a string.
        NPAForUnreal.mapReportCustomEvent("nosuch_f", ECON);
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON.replace(",\"source\":\"quest\"", ""));
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON.replace("}", ",\"bogus\":1}"));
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON.replace("earn", "steal"));
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON.replace("5,", "\"5\","));
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON.replace("gold", "silver"));
        // The "cash" call is dropped and the "currency" call kept, so batch 2 is exactly the
        // silver econ_f followed by receipt-3.
        NPAForUnreal.mapReportRevenueEvent("gem_pack_10", "$0.99", "en_US", "receipt-2", "google", "cash", null);
        NPAForUnreal.mapReportRevenueEvent("gem_pack_10", "$0.99", "en_US", "receipt-3", "google", "currency", null);
        waitFor("purchase batch", () -> server.getBatches().size() == 2);

        List<JSONObject> batch = server.getBatches().get(1);
        assertEquals(2, batch.size());
        assertEquals("silver", batch.get(0).getString("virtual_currency_type"));
        assertEquals("receipt-3", batch.get(1).getString("receipt_id"));
        // The error channel reports each rejection to api/error.
        waitFor("error reports", () -> server.getErrors().size() >= 7);
        // The error report's nxa field carries the app id from the config.
        assertEquals("your_app_id", server.getErrors().get(0).getString("nxa"));
    }

    @Test
    public void globalDefaultsRoundTripAndFillTheirColumnsOfHeldEvents() throws Exception {
        NPAForUnreal.mapSetGlobalDefaultValues("{\"developer_player_id\":\"player-7\",\"not_a_column\":1}");
        // Invalid JSON is ignored: the getter still returns the previous value, unknown key
        // included.
        NPAForUnreal.mapSetGlobalDefaultValues("not json");
        idle();
        // Both sides go through JSONObject.toString so spacing and escaping cannot differ.
        assertEquals(new JSONObject("{\"developer_player_id\":\"player-7\",\"not_a_column\":1}").toString(),
                new JSONObject(NPAForUnreal.mapGetGlobalDefaultValues()).toString());

        // Reported before the start: held, then sent ahead of the launch event.
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON);
        mapInit();
        // mapInit waited for the first batch, and the held event is sent ahead of launch_f in it.
        JSONObject econ = server.getEvents().get(0);
        assertEquals("econ_f", econ.getString("event_type"));
        assertEquals("launch_f", server.getEvents().get(1).getString("event_type"));
        // Defaults fill only schema columns: developer_player_id is copied in, while not_a_column
        // is not.
        assertEquals("player-7", econ.getString("developer_player_id"));
        assertFalse(econ.has("not_a_column"));
    }

    @Test
    public void fullQueueFlushesWithoutATrigger() throws Exception {
        mapInit();
        // Nineteen non-trigger events stay queued; the twentieth call fills the queue, and batch 2
        // holds all 20 econ_f events.
        for (int i = 0; i < 19; i++) {
            NPAForUnreal.mapReportCustomEvent("econ_f", ECON);
        }
        idle();
        Thread.sleep(1500);
        assertEquals(1, server.getBatches().size());
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON);
        waitFor("threshold batch", () -> server.getBatches().size() == 2);
        assertEquals(20, server.getBatches().get(1).size());
    }

    @Test
    public void deviceIdAndUnsentEventsSurviveARestart() throws Exception {
        mapInit();
        String deviceId = NPAForUnreal.mapGetNexonDeviceId();
        // With the server down, the sends fail and both events stay in storage.
        server.stop();
        NPAForUnreal.mapReportCustomEvent("econ_f", ECON);
        NPAForUnreal.mapReportRevenueEvent("gem_pack_10", "$0.99", "en_US", "receipt-1", "google", "currency", null);
        idle();
        Thread.sleep(1500);

        // Singletons go but files stay, so the new start reuses the stored device id and resends
        // the two stored events.
        restartLibrary();
        server = AnalyticsServer.start();
        mapInit();
        assertEquals(deviceId, NPAForUnreal.mapGetNexonDeviceId());
        // Three events: the two stored ones, then the new launch_f.
        waitFor("stored events", () -> server.getEvents().size() == 3);
        JSONObject econ = server.getEvents().get(0);
        assertEquals("econ_f", econ.getString("event_type"));
        // Events replayed from storage arrive with batch_offline true, unlike the live events in
        // the first test.
        assertTrue(econ.getBoolean("batch_offline"));
        assertEquals(deviceId, econ.getString("nexon_device_id"));
    }

    @Test
    public void resumeFetchesANewerConfiguration() throws Exception {
        mapInit();
        // Raises config_version and adds quest_f, an event the first config lacks, so reporting
        // quest_f works only after the new config loads.
        server.setConfig(config().replace("\"config_version\": \"1.0.0.5\"", "\"config_version\": \"1.0.0.6\"")
                .replace("\"events\": {", "\"events\": {\"quest_f\": {\"priority\": 1, \"parameters\": []},"));
        // A request sent at launch (its load ended before the first resume) holds the next back for
        // 15 s: let it end, then lift the cooldown.
        NxConfigurationManager manager = NxConfigurationManager.getInstance();
        Field inProgress = NxConfigurationManager.class.getDeclaredField("configUpdateInProgress");
        Field lastRequest = NxConfigurationManager.class.getDeclaredField("lastConfigurationRequestTimestamp");
        inProgress.setAccessible(true);
        lastRequest.setAccessible(true);
        // At most 750 turns of 20 ms, about 15 s, for the launch-time request to finish.
        for (int i = 0; i < 750 && inProgress.getBoolean(manager); i++) {
            idle();
            Thread.sleep(20);
        }
        // A zero timestamp makes the last request look old enough that the next one may go out at
        // once.
        lastRequest.setLong(manager, 0);
        // Pausing and resuming triggers the configuration fetch and a second launch_f with
        // launch_type resume.
        controller.pause().resume();
        waitFor("new configuration", () -> "1.0.0.6".equals(NxConfigurationManager.getInstance()
                .getAnalyticsConfiguration().getClientConfig().getConfigValue("sdk_version_config")));

        NPAForUnreal.mapReportCustomEvent("quest_f", "{}");
        NPAForUnreal.mapReportRevenueEvent("gem_pack_10", "$0.99", "en_US", "receipt-1", "google", "currency", null);
        // Four events: the app_open launch, the resume launch, quest_f and purchase_f.
        waitFor("quest batch", () -> server.getEvents().size() == 4);
        assertEquals("resume", server.getEvents().get(1).getString("launch_type"));
        assertEquals("quest_f", server.getEvents().get(2).getString("event_type"));
    }

    @Test
    public void builtInStartBecomesReadyAndCarriesTheNpsn() throws Exception {
        // The meta-data is edited in place before the start reads it: no map API key, and the
        // server URL set to this server.
        Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.remove("NPAccountMapApiKey");
        metaData.putString("NPAccountMapServerUrl", server.getUrl());

        // As NPAccount.enterToy does: start, then the NPSN after login.
        NPMapWrapper.loggingStart(activity, "svc-1");
        NPMapWrapper.setNpsn("npsn-42");
        idle();
        waitFor("launch batch", () -> server.getBatches().size() == 1);
        JSONObject launch = server.getEvents().get(0);
        assertEquals("launch_f", launch.getString("event_type"));
        assertEquals("app_open", launch.getString("launch_type"));
        // The built-in start reports env prod, while mapInit here passes dev.
        assertEquals("prod", launch.getString("env"));
        assertEquals(AnalyticsServer.signature("YOUR_NXSIGNAL_API_KEY", launch.getString("nexon_device_id")),
                launch.getString("signature"));

        // A billing action with state 1 sends an event carrying the NPSN set earlier; the purchase
        // after it does not carry npsn.
        HashMap<String, Object> billing = new HashMap<>();
        billing.put("state", 1);
        NPMapWrapper.billingAction(billing);
        NPAForUnreal.mapReportRevenueEvent("gem_pack_10", "$0.99", "en_US", "receipt-1", "google", "currency", null);
        waitFor("billing batch", () -> server.getEvents().size() == 3);
        assertEquals("npsn-42", server.getEvents().get(1).getString("npsn"));
        assertFalse(server.getEvents().get(2).has("npsn"));
    }

    @Test
    public void builtInStartWithoutAnActivityLeavesTheStartToALaterCall() throws Exception {
        // With no activity the start does nothing, yet the later mapInit must still start the
        // library and deliver launch_f, which mapInit's own wait checks.
        NPMapWrapper.loggingStart(null, "svc-1");
        idle();
        mapInit();
    }

    @Test
    public void engineAsksTheIdAtOnceAfterMapInit() throws Exception {
        String config = config();
        String[] id = new String[1];
        // The id is asked on the same non-UI thread right after mapInit, and startsWith checks
        // that the launch was signed for that id.
        onEngineThread(() -> {
            NPAForUnreal.mapInit(activity, config, "dev");
            id[0] = NPAForUnreal.mapGetNexonDeviceId();
        });
        startsWith(id[0]);
    }

    @Test
    public void engineAsksTheIdBeforeMapInitOnEveryLaunch() throws Exception {
        String config = config();
        String[] id = new String[2];
        // Each pass restarts the library and asks for the id before mapInit; equal ids across the
        // two passes show the stored id is reused.
        for (int launch = 0; launch < 2; launch++) {
            int n = launch;
            restartLibrary();
            onEngineThread(() -> id[n] = NPAForUnreal.mapGetNexonDeviceId());
            onEngineThread(() -> NPAForUnreal.mapInit(activity, config, "dev"));
            startsWith(id[n]);
        }
        assertEquals(id[0], id[1]);
    }

    /** The launch reaches the collector signed for the id the engine was given, and the id stays. */
    private void startsWith(String deviceId) throws Exception {
        // Counting first lets the check find this launch even when earlier launches already
        // reached the server.
        int events = server.getEvents().size();
        waitFor("launch_f", () -> server.getEvents().size() > events);
        JSONObject launch = server.getEvents().get(events);
        assertEquals(deviceId, launch.getString("nexon_device_id"));
        assertEquals(AnalyticsServer.signature(MANIFEST_KEY, deviceId), launch.getString("signature"));
        assertEquals(deviceId, NPAForUnreal.mapGetNexonDeviceId());
    }

    /** The engine calls the bridge from its own thread, not the UI thread. */
    private static void onEngineThread(Runnable calls) throws InterruptedException {
        Thread engine = new Thread(calls);
        engine.start();
        // join makes the calls finish before the test goes on reading results.
        engine.join();
    }

    private void mapInit() throws Exception {
        // The count is taken first, so the wait ends on the batch this call's launch produces, not
        // on an older one.
        int batches = server.getBatches().size();
        NPAForUnreal.mapInit(activity, config(), "dev");
        idle();
        waitFor("launch_f", () -> server.getBatches().size() > batches);
        assertNotNull(NPAForUnreal.mapGetNexonDeviceId());
    }

    /** The built-in schema with its servers at the stand-in and the error channel on. */
    private String config() throws Exception {
        Field builtIn = NPMapWrapper.class.getDeclaredField("nxsignalConfig");
        builtIn.setAccessible(true);
        // nxsignalConfig is a static String read by reflection; the regex replaces each https URL
        // that ends in a .example host, plus an optional slash, with this server's URL.
        return ((String) builtIn.get(null)).replaceAll("https://[^\"]*\\.example/?", server.getUrl())
                .replace("\"error_event_channel_enabled\": false", "\"error_event_channel_enabled\": true");
    }

    /** What a new process would see: the library's singletons gone, its files kept. */
    private static void restartLibrary() throws Exception {
        Class<?>[] singletons = {NxActivityManager.class, NxAndroidHelper.class, NxConfigurationManager.class,
                NxSDKGeneratedValues.class, NxStorage.class, NxHttpService.class, NxAdapterManager.class,
                NxErrorHandler.class};
        for (Class<?> c : singletons) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields typed as their own class, the singleton instances, are
                // nulled.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // NxSignal keeps its start state in statics; the boolean is reset to false and the others
        // to null.
        for (String name : new String[] {"started", "globalDefaultValues", "heldNpsn"}) {
            Field f = NxSignal.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        // heldEvents is emptied rather than nulled, so the same list instance stays in use.
        Field held = NxSignal.class.getDeclaredField("heldEvents");
        held.setAccessible(true);
        ((List<?>) held.get(null)).clear();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so callbacks posted by the library execute on
        // the test thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Runs the main looper and sleeps 20 ms on each turn so posted work can progress, and
        // fails the test after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(20);
        }
    }
}
