/*
 * Drives the bridge class NPAForUnreal from JUnit tests under Robolectric, calling its static
 * methods the way native engine code would and printing whatever GameActivity.results collects.
 * Every test except idSdkConfiguration starts a local AccountServer and builds GameActivity
 * through launch. The tests then alternate bridge calls with await or polling loops that idle the
 * main looper, because the bridge answers asynchronously and results only appear once queued
 * main-thread work runs. GameActivity.results is static and shared by all tests, so launch clears
 * it first. Every await count and results index is therefore counted from that clear.
 */
package com.epicgames.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.lanlevel.nxsignal.server.AnalyticsServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.callalin.android.sns.daum.NPDaumLoginWebDialog;
import kr.co.callalin.npaccount.NPAForUnreal;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.toy.android.ui.backup.NPDataBackupDialog;
import toyserver.AccountServer;

/**
 * The start: launches GameActivity under Robolectric, plays the engine's part by calling the
 * bridge the way native code would, and prints every result the engine stand-in receives.
 * Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Exercises settings, messaging, login, game platform, advertising id, push and analytics in
     * one activity. Each await argument is a running total of results since launch, so adding or
     * removing a call that reports shifts every later count and index.
     */
    @Test
    public void start() throws Exception {
        AccountServer accountServer = new AccountServer();
        Activity activity = launch(accountServer);
        System.out.println("GameActivity started, NPAForUnreal initialised");

        // Each setter is read straight back through its getter, so the printed lines show the
        // values the bridge returns after being given the options JSON, country code 1 and locale
        // code 3.
        NPAForUnreal.setOptions("{\"skipPushAgree\":true}");
        System.out.println("getOptions -> " + NPAForUnreal.getOptions());
        NPAForUnreal.setCountry(1);
        System.out.println("getCountry -> " + NPAForUnreal.getCountry() + " (" + NPAForUnreal.getCountryLetterCode() + ")");
        NPAForUnreal.setLocale(3);
        System.out.println("getLocale -> " + NPAForUnreal.getLocale());

        // Only idles instead of awaiting; any answer to this message is counted in the running
        // total that await(2) after enterToy relies on.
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
        // Five results in all: the message, enterToy, login type 9999, getUserInfo and this type
        // 101 login.
        await(5);

        // Game services, advertising id, promotion (issue 11)
        com.google.android.gms.games.GameServices.defineAchievement("first_brick", 0);
        com.promotion.PromotionService.addPlacement("main_menu", "Spring sale", "Bricks at half price");
        // The achievement and placement are registered first so the bridge can find them. This
        // unlock runs before connectGamePlatform and the next one after it, so the output covers
        // the call without and then with a connection.
        NPAForUnreal.unlockAchievementImmediate("first_brick");
        NPAForUnreal.connectGamePlatform();
        NPAForUnreal.unlockAchievementImmediate("first_brick");
        NPAForUnreal.submitScoreImmediate("high_scores", 1200);
        NPAForUnreal.loadCurrentPlayerLeaderboardScore("high_scores", 2, 0);
        NPAForUnreal.getPromotion("main_menu");
        NPAForUnreal.getAdvertisingId();
        idle();
        // One idle is not enough for the advertising id answer, so this keeps idling in 10 ms
        // steps, at most 100 times. It checks only the newest result for the text advertisingId
        // and ends quietly if it never appears; an interrupt also ends the wait.
        for (int i = 0; i < 100 && !GameActivity.results.get(GameActivity.results.size() - 1).json.contains("advertisingId"); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
            idle();
        }
        System.out.println("isEnableGamePlatform -> " + NPAForUnreal.isEnableGamePlatform());

        // Prints every result since launch, including the login and game-platform answers, in the
        // order they arrived.
        for (GameActivity.EngineResult result : GameActivity.results) {
            System.out.println("engine received: " + result);
        }

        // Push: registration, then a local notification fired by its alarm with the game on screen.
        NPAForUnreal.pushInit(activity, "start-sender");
        // The server keeps push registrations keyed by the device id from the shared preferences,
        // so this id is polled for, up to 2000 rounds of 5 ms.
        String deviceId = NPCommonPrefCtl.getInstance(activity).getDeviceId();
        for (int i = 0; i < 2000 && accountServer.getPushRegistration(deviceId) == null; i++) {
            idle();
            Thread.sleep(5);
        }
        System.out.println("push registration id on the server -> " + accountServer.getPushRegistration(deviceId));
        // The ActivityManager shadow is given a single running task whose top activity is the
        // game, so any foreground check made when the notification fires sees the game on screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // The payload has notification id 1, a message, a meta field that is itself escaped JSON,
        // and a 60-second delay; the idle after it lets the bridge finish scheduling.
        NPAForUnreal.dispatchLocalPush("{\"notificationID\":1,\"message\":\"energy full\",\"meta\":\"{\\\"stage\\\":3}\",\"delaySeconds\":60}");
        idle();
        // Counting the results before the alarm fires means await(received + 1) waits for exactly
        // one more, and get(received) reads that new result.
        int received = GameActivity.results.size();
        // Instead of waiting 60 seconds, the PendingIntent of the next alarm in the AlarmManager
        // shadow is sent directly.
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        await(received + 1);
        System.out.println("engine received: " + GameActivity.results.get(received));

        // Runs inside start so mapInit can use the activity NPAForUnreal already holds from this
        // launch.
        analytics();
        accountServer.stop();
    }

    /** Terms: the consent dialog as the engine opens it, every term ticked, then agreed. */
    @Test
    public void termsOfAgree() throws Exception {
        // Consent flow: launch, enterToy and login give results one and two before the terms
        // dialog opens.
        AccountServer accountServer = new AccountServer();
        Activity activity = launch(accountServer);
        NPAForUnreal.enterToy(activity);
        await(1);
        NPAForUnreal.login(activity, 9999);
        await(2);

        NPAForUnreal.showTermsOfAgree();
        idle();
        // The idle must have committed the dialog fragment; without it findFragmentByTag returns
        // null and the cast fails.
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NPAgreeTermsDialog")).getDialog();
        ViewGroup terms = (ViewGroup) dialog.findViewById(R.id.npterms_terms);
        // Term rows are added to the container later, so this polls up to 2000 rounds of 5 ms
        // until the container has children.
        for (int i = 0; i < 2000 && terms.getChildCount() == 0; i++) {
            idle();
            Thread.sleep(5);
        }
        // Prints each row's title and clicks its checkbox once to tick it; all rows are ticked
        // before agree is pressed.
        for (int i = 0; i < terms.getChildCount(); i++) {
            System.out.println("term shown: " + ((TextView) terms.getChildAt(i).findViewById(R.id.npterms_item_title)).getText());
            terms.getChildAt(i).findViewById(R.id.npterms_item_checkbox).performClick();
        }
        dialog.findViewById(R.id.npterms_agree).performClick();
        await(3);
        // get(2) is the third result, the answer to the agreement; the first two came from
        // enterToy and login.
        System.out.println("showTermsOfAgree, all agreed -> engine received: " + GameActivity.results.get(2));
        GameActivity.results.clear();
        accountServer.stop();
    }

    /** Data backup: a guest's migration token from the account server, shown in fours; closing reports 90104. */
    @Test
    public void dataBackup() throws Exception {
        AccountServer accountServer = new AccountServer();
        Activity activity = launch(accountServer);
        // Login type 9999 is the only call before the backup, so it gives result one.
        NPAForUnreal.login(activity, 9999);
        await(1);

        NPAForUnreal.showDataBackup();
        // The backup dialog appears only after its fragment is committed on the main looper, so
        // the fragment is polled for by tag.
        for (int i = 0; i < 2000 && activity.getFragmentManager().findFragmentByTag(NPDataBackupDialog.TAG) == null; i++) {
            idle();
            Thread.sleep(5);
        }
        Dialog backup = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(NPDataBackupDialog.TAG)).getDialog();
        System.out.println("showDataBackup -> token " + ((TextView) backup.findViewById(R.id.mgToken)).getText());
        backup.findViewById(R.id.closeBtn).performClick();
        await(2);
        // get(1) is the result sent when the dialog closes, right after the login's.
        System.out.println("showDataBackup closed -> engine received: " + GameActivity.results.get(1));
        GameActivity.results.clear();
        accountServer.stop();
    }

    /**
     * Daum login (type 5) against the Daum OAuth stand-in, twice as the same user (each time a new
     * token), then getSnsUserInfo(5).
     */
    @Test
    public void daumLogin() throws Exception {
        net.daum.oauth.DaumOAuthServer daum = new net.daum.oauth.DaumOAuthServer();
        AccountServer accountServer = new AccountServer();
        Activity activity = launch(accountServer);
        Context context = RuntimeEnvironment.getApplication();
        // The client id and the authorize URL are written into the app's manifest meta-data
        // through the package manager shadow, in the same bundle launch uses, before the first
        // login reads them.
        android.os.Bundle metaData = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        metaData.putString("NPDaumClientID", "startdaum");
        metaData.putString("NPDaumOAuthURL", daum.getAuthorizeURL());
        // Two rounds of the type 5 login. await(login) waits for totals 1 and then 2, because
        // launch cleared the list only once, before the loop.
        for (int login = 1; login <= 2; login++) {
            NPAForUnreal.login(activity, 5);
            for (int i = 0; i < 2000 && activity.getFragmentManager().findFragmentByTag(NPDaumLoginWebDialog.TAG) == null; i++) {
                idle();
                Thread.sleep(5);
            }
            android.webkit.WebView webView = (android.webkit.WebView) ((DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag(NPDaumLoginWebDialog.TAG)).getDialog().findViewById(R.id.npcommon_webview);
            // The OAuth page's part: the user signs in on it and it redirects with a token.
            java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
            // With redirects turned off and user=kim posted, the page's answer keeps its redirect
            // target in the Location header instead of following it.
            page.setInstanceFollowRedirects(false);
            page.setDoOutput(true);
            page.getOutputStream().write("user=kim".getBytes("UTF-8"));
            // The redirect is handed to the dialog's WebViewClient as if the web view had
            // navigated there, so the client sees the redirect that carries the token.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
            await(login);
        }
        // Third result overall, after the two logins.
        NPAForUnreal.getSnsUserInfo(5);
        await(3);
        for (GameActivity.EngineResult result : GameActivity.results) {
            System.out.println("daum: engine received: " + result);
        }
        GameActivity.results.clear();
        accountServer.stop();
        daum.stop();
    }

    /** Idles the main looper until the engine has received this many results in all. */
    private static void await(int count) throws InterruptedException {
        // Polls up to 2000 times with 5 ms sleeps, roughly ten seconds plus idle time. It returns
        // quietly when the count is not reached, so the test itself does not fail here.
        for (int i = 0; i < 2000 && GameActivity.results.size() < count; i++) {
            idle();
            Thread.sleep(5);
        }
    }

    /** ID SDK: configuration, then endpoints, through AppConfigurator against the ID service stand-in. */
    @Test
    public void idSdkConfiguration() throws Exception {
        com.alnolin.idservice.IdServiceStandIn idService = new com.alnolin.idservice.IdServiceStandIn();
        // The app is registered on the local id service before the configurator asks for
        // /config/quest below.
        idService.addApp("quest", "kids");
        final java.util.List<String> outcome = new java.util.ArrayList<String>();
        // Each callback adds one text entry to outcome, which is final so the anonymous class can
        // capture it; the polling below stops at the first entry.
        com.alnolin.android.sdk.legoid.Interfaces.IAppConfigurator observer = new com.alnolin.android.sdk.legoid.Interfaces.IAppConfigurator() {
            public void onApConfiguratorComplete() { outcome.add("complete"); }
            public void onAppConfiguratorFailed(String errorMsg) { outcome.add("failed: " + errorMsg); }
            public void onAppConfiguratorRequestFailed(com.alnolin.android.sdk.core.ConnectionErrors error, String errorMsg) { outcome.add("request failed: " + error + " " + errorMsg); }
            public void onAppConfiguratorRequestCancelled(Boolean cancelled) { outcome.add("cancelled"); }
        };
        // Built without launch, so results are not cleared and no account server URL is written.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        new com.alnolin.android.sdk.legoid.AppConfigurator(observer, activity, idService.url("/config/quest")).executeRequest();
        // Polls up to 500 rounds of 10 ms until any callback has run.
        for (int i = 0; i < 500 && outcome.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Reads the shared static state the configurator leaves behind: the experience, the
        // endpoint-ready flag and the MobileLoginUrl resource entry.
        System.out.println("ID SDK configuration -> " + outcome + ", experience=" + com.alnolin.android.sdk.core.CoreSettings.EXPERIENCE
                + ", endpoints ready=" + com.alnolin.android.sdk.core.CoreSettings.getInstance().isEndpointReady()
                + ", login page=" + com.alnolin.android.sdk.core.LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("MobileLoginUrl"));
        idService.stop();
    }

    /**
     * Store billing: products and a payment through the bridge, against the stamp server and the
     * store app's billing service stand-ins. The billing service answers unpaid, so the payment
     * ends as the user not paying and its stamp is cancelled.
     */
    @Test
    public void billing() throws Exception {
        com.callalin.platform.stampserver.StampServer stamps = com.callalin.platform.stampserver.StampServer.start();
        // The store class is pointed at the local stamp server with a plain http scheme before
        // login, so later product and payment requests go there.
        com.callalin.platform.store.NexonStore.setServerScheme("http");
        com.callalin.platform.store.NexonStore.setServerDomain(stamps.getDomain());
        AccountServer accountServer = new AccountServer();
        Activity activity = launch(accountServer);
        NPAForUnreal.login(activity, 9999);
        await(1);

        // Asks for three product ids, one named unknown_item; await(2) waits for the single answer
        // after the login result.
        NPAForUnreal.billingRequestProducts("[\"gem_100\", \"starter_pack\", \"unknown_item\"]");
        await(2);
        NPAForUnreal.billingPayment("{\"productId\":\"gem_100\",\"itemId\":\"sword\"}");
        // The system's part: run the store's purchase screen the payment opened and hand its result to GameActivity.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // The purchase activity is built with the very intent the payment started. Its result code
        // and intent are fed back through receiveResult, which delivers them to GameActivity as an
        // activity result.
        Activity screen = Robolectric.buildActivity(com.android.vending.billing.InAppBillingService.PurchaseActivity.class, buy.intent).setup().get();
        shadowOf(activity).receiveResult(buy.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The third result is the payment's end, after the login and the product list.
        await(3);

        for (GameActivity.EngineResult result : GameActivity.results) {
            System.out.println("billing: engine received: " + result);
        }
        GameActivity.results.clear();
        // Releases the store and stops the stamp and account servers so the next test starts
        // fresh.
        com.callalin.platform.store.NexonStore.dispose();
        stamps.stop();
        accountServer.stop();
    }

    // Analytics (issue 8): mapInit with a configuration whose servers are the loopback stand-in,
    // one custom event, and what the stand-in received.
    private static final String MAP_COLUMN = "{\"column_name\":\"%s\",\"shortname\":\"%s\",\"transport_type\":\"%s\","
            + "\"required\":true,\"value_source\":\"SDK\",\"restrictions\":{}}";

    /**
     * Lets start call the analytics flow without declaring checked exceptions; any failure becomes
     * a RuntimeException that still carries the cause.
     */
    private static void analytics() {
        try {
            analyticsStart();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void analyticsStart() throws Exception {
        AnalyticsServer server = AnalyticsServer.start();
        // Each format fills column_name, shortname and transport_type. These six columns become
        // parameters_for_all_events below, sent with every event.
        String common = String.join(",", String.format(MAP_COLUMN, "event_type", "et", "STRING"),
                String.format(MAP_COLUMN, "nexon_device_id", "ndi", "STRING"),
                String.format(MAP_COLUMN, "signature", "sig", "STRING"),
                String.format(MAP_COLUMN, "app_ts", "at", "FLOAT"),
                String.format(MAP_COLUMN, "session_id", "si", "INTEGER"),
                String.format(MAP_COLUMN, "env", "env", "STRING"));
        // One enabled adapter and two events, launch_f and econ_f, both listed as trigger events.
        // The config and api server URLs under the key dev both point at the local
        // AnalyticsServer, and mapInit below picks dev.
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
        // The fields econ_type and virtual_currency_amount match the two columns declared for
        // econ_f in the config.
        NPAForUnreal.mapReportCustomEvent("econ_f", "{\"econ_type\":\"earn\",\"virtual_currency_amount\":5}");
        idle();
        // Waits, at most 500 rounds of 20 ms, for the server to hold at least two events. The loop
        // does not idle, so only work done off the main thread can add to the count.
        for (int i = 0; i < 500 && server.getEvents().size() < 2; i++) {
            Thread.sleep(20);
        }
        System.out.println("mapGetNexonDeviceId -> " + NPAForUnreal.mapGetNexonDeviceId());
        for (org.json.JSONObject event : server.getEvents()) {
            System.out.println("analytics stand-in received: " + event);
        }
        server.stop();
    }

    /** Points the app at the account server's stand-in and launches GameActivity as the engine starts it. */
    private static Activity launch(AccountServer accountServer) {
        // NPAccountServerURL is written into the manifest meta-data before setup, so it is already
        // in place while the activity is created and resumed.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("NPAccountServerURL", accountServer.getURL());
        GameActivity.results.clear();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static void idle() {
        // Runs the tasks on the main looper that are due now; the bridge's posted callbacks only
        // take effect through this.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
