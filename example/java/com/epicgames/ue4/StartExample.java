package com.epicgames.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanlevel.nxsignal.server.AnalyticsServer;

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

        analytics();
    }

    // Analytics (issue 8): mapInit with a configuration whose servers are the loopback stand-in,
    // one custom event, and what the stand-in received.
    private static final String MAP_COLUMN = "{\"column_name\":\"%s\",\"shortname\":\"%s\",\"transport_type\":\"%s\","
            + "\"required\":true,\"value_source\":\"SDK\",\"restrictions\":{}}";

    private static void analytics() {
        try {
            analyticsStart();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void analyticsStart() throws Exception {
        AnalyticsServer server = AnalyticsServer.start();
        String common = String.join(",", String.format(MAP_COLUMN, "event_type", "et", "STRING"),
                String.format(MAP_COLUMN, "nexon_device_id", "ndi", "STRING"),
                String.format(MAP_COLUMN, "signature", "sig", "STRING"),
                String.format(MAP_COLUMN, "app_ts", "at", "FLOAT"),
                String.format(MAP_COLUMN, "session_id", "si", "INTEGER"),
                String.format(MAP_COLUMN, "env", "env", "STRING"));
        String config = "{\"adapters\":[{\"adapter_identifier\":\"nxsignal\",\"enabled\":true,\"logging_level\":\"info\","
                + "\"data\":{\"max_events_per_batch_send\":30,\"event_processing_triggers\":{\"trigger_events\":[\"launch_f\",\"econ_f\"],"
                + "\"send_cooldown\":1,\"number_of_events_in_queue_flush_threshold\":20,\"max_acceptable_queue_size\":100,"
                + "\"time_till_batch_sending_to_server\":60},\"event_storage_limit\":10240}}],"
                + "\"events\":{\"launch_f\":{\"priority\":1,\"parameters\":[" + String.format(MAP_COLUMN, "launch_type", "lt", "STRING")
                + "]},\"econ_f\":{\"priority\":1,\"parameters\":[" + String.format(MAP_COLUMN, "econ_type", "ect", "STRING") + ","
                + String.format(MAP_COLUMN, "virtual_currency_amount", "vca", "INTEGER") + "]}},"
                + "\"parameters_for_all_events\":[" + common + "],"
                + "\"analytics_configuration\":{\"config_server_url\":{\"dev\":\"" + server.getUrl() + "\"},"
                + "\"api_server_url\":{\"dev\":\"" + server.getUrl() + "\"},\"max_log_size\":10240,\"remote_logging\":false,"
                + "\"config_version\":\"1.0.0\",\"partner_id\":\"start_example\",\"app_id\":\"start_example\","
                + "\"error_event_channel_enabled\":false}}";

        NPAForUnreal.mapInit(NPAForUnreal.getActivity(), config, "dev");
        NPAForUnreal.mapReportCustomEvent("econ_f", "{\"econ_type\":\"earn\",\"virtual_currency_amount\":5}");
        idle();
        for (int i = 0; i < 500 && server.getEvents().size() < 2; i++) {
            Thread.sleep(20);
        }
        System.out.println("mapGetNexonDeviceId -> " + NPAForUnreal.mapGetNexonDeviceId());
        for (org.json.JSONObject event : server.getEvents()) {
            System.out.println("analytics stand-in received: " + event);
        }
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
