/*
 * Calls the game-platform, social, share, capture, advertising-id and promotion entry points of
 * NPAForUnreal, then checks what reached GameActivity.results. Each test builds a fresh activity,
 * signs out of the game platform and clears the results, so the newest entry is the answer to the
 * newest call. Most calls post their answer to the main looper and are followed by idle(). Work
 * that finishes off the main thread, such as capture and advertising id, is read through
 * awaitResults, which polls. last checks the request tag of the newest result; resultOf also
 * requires error code 0 before returning its result object.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.ShareService;
import com.google.android.gms.games.GameServices;
import com.promotion.PromotionService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import kr.co.callalin.toy.api.request.NXToyRequestType;

@RunWith(RobolectricTestRunner.class)
public class GameAndSocialBridgeTest {
    private GameActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Signs out first and clears afterwards, so the sign-out's own answer is not counted by
        // the assertions on result counts and indexes below.
        NPAForUnreal.logoutGamePlatform();
        idle();
        GameActivity.results.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the engine holds n results (background work posts them). */
    private static List<GameActivity.EngineResult> awaitResults(int n) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds. The loop stops as soon as n results are
        // in; the assertion then fails if fewer, or more, have arrived.
        for (int i = 0; i < 200 && GameActivity.results.size() < n; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(n, GameActivity.results.size());
        return GameActivity.results;
    }

    private static GameActivity.EngineResult last(NXToyRequestType type) {
        // Throws if no result has arrived. The tag check catches an answer from a request other
        // than the one the test expected.
        GameActivity.EngineResult result = GameActivity.results.get(GameActivity.results.size() - 1);
        assertEquals(type.getCode(), result.requestTag);
        return result;
    }

    private static JSONObject resultOf(NXToyRequestType type) throws Exception {
        GameActivity.EngineResult result = last(type);
        // The raw JSON is the assertion message, so a failing error code shows the whole answer.
        assertEquals(result.json, 0, result.errorCode);
        return new JSONObject(result.json).optJSONObject("result");
    }

    @Test
    public void gameServicesAnswerAnErrorUntilSignedIn() throws Exception {
        assertFalse(NPAForUnreal.isEnableGamePlatform());
        NPAForUnreal.submitScoreImmediate("board_signin", 10);
        idle();
        // Before connect, both the immediate score submit and the stats call answer
        // ERROR_GAME_NOT_SIGNED_IN instead of a result.
        assertEquals(NPAccount.ERROR_GAME_NOT_SIGNED_IN, last(NXToyRequestType.SubmitScoreImmediate).errorCode);
        NPAForUnreal.getPlayerStats(1);
        idle();
        assertEquals(NPAccount.ERROR_GAME_NOT_SIGNED_IN, last(NXToyRequestType.GetPlayerStats).errorCode);

        NPAForUnreal.connectGamePlatform();
        idle();
        assertTrue(resultOf(NXToyRequestType.ConnectGamePlatform).getString("playerId").length() > 0);
        assertTrue(NPAForUnreal.isEnableGamePlatform());
        NPAForUnreal.getPlayerStats(0);
        idle();
        assertTrue(resultOf(NXToyRequestType.GetPlayerStats).getInt("numberOfSessions") >= 1);

        // After disconnect the platform reports disabled again, matching the state at the start of
        // the test.
        NPAForUnreal.disconnectGamePlatform();
        idle();
        assertEquals(0, last(NXToyRequestType.DisconnectGamePlatform).errorCode);
        assertFalse(NPAForUnreal.isEnableGamePlatform());
    }

    @Test
    public void achievementStepsAndUnlocksReadBack() throws Exception {
        GameServices.defineAchievement("ach_steps", 5);
        GameServices.defineAchievement("ach_plain", 0);
        NPAForUnreal.connectGamePlatform();
        // The expected steps end at 4 of 5. Setting 3 and then setting 1 leaves 3, because the
        // count does not drop, and the increment then adds 1.
        NPAForUnreal.setStepsAchievement("ach_steps", 3);
        NPAForUnreal.setStepsAchievement("ach_steps", 1);
        NPAForUnreal.incrementAchievement("ach_steps", 1);
        NPAForUnreal.unlockAchievement("ach_plain");
        NPAForUnreal.loadAchievementData(1);
        idle();
        // Exactly 2 results: connect and loadAchievementData. The non-immediate step, increment
        // and unlock calls put nothing in results.
        assertEquals(2, GameActivity.results.size());
        String achievements = resultOf(NXToyRequestType.LoadAchievementData).getJSONArray("achievements").toString();
        assertTrue(achievements, achievements.contains("{\"id\":\"ach_steps\",\"totalSteps\":5,\"steps\":4,\"unlocked\":false}"));
        assertTrue(achievements, achievements.contains("{\"id\":\"ach_plain\",\"totalSteps\":0,\"steps\":0,\"unlocked\":true}"));

        NPAForUnreal.incrementAchievementImmediate("ach_steps", 3);
        idle();
        // Three more steps on 4 gives 7, at least the total of 5, so the answer reports unlocked.
        assertTrue(resultOf(NXToyRequestType.IncrementAchievementImmediate).getBoolean("unlocked"));
        NPAForUnreal.setStepsAchievementImmediate("ach_plain", 2);
        idle();
        // Setting steps on an achievement defined with 0 total steps answers ERROR_SERVICE_FAILED,
        // and so does unlocking an id never defined.
        assertEquals(NPAccount.ERROR_SERVICE_FAILED, last(NXToyRequestType.SetStepsAchievementImmediate).errorCode);
        NPAForUnreal.unlockAchievementImmediate("ach_unknown");
        idle();
        assertEquals(NPAccount.ERROR_SERVICE_FAILED, last(NXToyRequestType.UnlockAchievementImmediate).errorCode);

        NPAForUnreal.showAchievement();
        idle();
        assertEquals(0, last(NXToyRequestType.ShowAchievement).errorCode);
        // The achievement view is shown as an alert dialog, and the call still answers with error
        // code 0.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void scoreSubmittedAndReadBackBySpan() throws Exception {
        NPAForUnreal.connectGamePlatform();
        NPAForUnreal.submitScore("board_spans", 120);
        NPAForUnreal.submitScoreImmediate("board_spans", 80);
        NPAForUnreal.loadCurrentPlayerLeaderboardScore("board_spans", GameServices.TIME_SPAN_DAILY, GameServices.COLLECTION_FRIENDS);
        idle();
        // Two scores reach the same board, 120 and then 80; the daily friends read returns 120,
        // not the later 80.
        assertEquals(120, resultOf(NXToyRequestType.LoadCurrentPlayerLeaderboardScore).getLong("score"));
        NPAForUnreal.loadCurrentPlayerLeaderboardScore("board_empty", GameServices.TIME_SPAN_ALL_TIME, GameServices.COLLECTION_PUBLIC);
        idle();
        // A board with no score gives a successful result that has no score key, rather than an
        // error.
        assertFalse(resultOf(NXToyRequestType.LoadCurrentPlayerLeaderboardScore).has("score"));
        NPAForUnreal.loadCurrentPlayerLeaderboardScore("board_spans", 7, GameServices.COLLECTION_PUBLIC);
        idle();
        // A time span of 7 answers ERROR_SERVICE_FAILED.
        assertEquals(NPAccount.ERROR_SERVICE_FAILED, last(NXToyRequestType.LoadCurrentPlayerLeaderboardScore).errorCode);

        NPAForUnreal.showLeaderBoard("board_spans");
        idle();
        assertEquals(0, last(NXToyRequestType.ShowLeaderBoard).errorCode);
        // The leaderboard dialog lists the all-time score of 120 recorded above.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("all time: 120"));
    }

    @Test
    public void appEventsAndSharesKeptBySocialStandIn() throws Exception {
        // Later indexes are counted from this size, since setUp never clears the logger's event
        // list.
        int before = AppEventsLogger.getEvents().size();
        NPAForUnreal.fbActivateApp();
        NPAForUnreal.fbLogEvent("level_up", 2.5, "{\"level\":7,\"ratio\":0.5,\"hero\":\"knight\"}");
        // The text that is not JSON still logs an event, with an empty parameter bundle (checked
        // at before + 2).
        NPAForUnreal.fbLogEvent("tutorial", "not json");
        NPAForUnreal.fbLogPurchase(4.99, "USD", null);
        // Five calls add four events. The activate event is at before, level_up at before + 1,
        // tutorial at before + 2 and the USD purchase at before + 3. The purchase with an
        // unreadable currency adds none.
        NPAForUnreal.fbLogPurchase(1.0, "not a currency", null);
        idle();
        List<AppEventsLogger.Event> events = AppEventsLogger.getEvents();
        assertEquals(before + 4, events.size());
        AppEventsLogger.Event levelUp = events.get(before + 1);
        assertEquals(2.5, levelUp.valueToSum, 0.0);
        // The whole-number JSON value reads back as a long, and the fractional one as a double.
        assertEquals(7L, levelUp.parameters.getLong("level"));
        assertEquals(0.5, levelUp.parameters.getDouble("ratio"), 0.0);
        assertEquals("knight", levelUp.parameters.getString("hero"));
        assertTrue(events.get(before + 2).parameters.isEmpty());
        assertEquals("USD", events.get(before + 3).parameters.getString(AppEventsLogger.PARAMETER_CURRENCY));

        NPAForUnreal.fbShare("Title", "Description", "https://example.test/share", "");
        idle();
        // An empty last argument still shares. The answer carries a postId beginning with post-,
        // and field 2 of the recorded share is the link.
        assertTrue(resultOf(NXToyRequestType.FbShare).getString("postId").startsWith("post-"));
        assertEquals("https://example.test/share", ShareService.getShares().get(ShareService.getShares().size() - 1)[2]);
        NPAForUnreal.fbShare("Title", "no link", "", "");
        NPAForUnreal.fbAppInvite("", "");
        idle();
        // Index 1 holds the second share's answer. The logging calls put nothing in results, the
        // first share is at index 0 and the invite is last; a share with no link and an invite
        // with empty arguments both fail.
        assertEquals(NPAccount.ERROR_SERVICE_FAILED, GameActivity.results.get(1).errorCode);
        assertEquals(NPAccount.ERROR_SERVICE_FAILED, last(NXToyRequestType.FbAppInvite).errorCode);

        ShareService.setDeferredAppLink("app://invite/42");
        NPAForUnreal.fbFetchDeferredAppLink();
        idle();
        assertEquals("app://invite/42", resultOf(NXToyRequestType.FbFetchDeferredAppLink).getString("targetUri"));
        NPAForUnreal.fbFetchDeferredAppLink();
        idle();
        // The deferred link is handed out only once; the second fetch succeeds but has no
        // targetUri.
        assertFalse(resultOf(NXToyRequestType.FbFetchDeferredAppLink).has("targetUri"));
    }

    @Test
    public void shareOpensTheSystemChooser() {
        NPAForUnreal.share("Title", "Come play", "https://example.test/game");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the description and the link joined by a newline; the title is not
        // part of it.
        assertEquals("Come play\nhttps://example.test/game", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screenCaptureWritesAnImageFile() throws Exception {
        NPAForUnreal.screenCapture();
        // The capture answer comes from background work, so it is polled for instead of being read
        // after a single idle.
        awaitResults(1);
        File file = new File(resultOf(NXToyRequestType.ScreenCapture).getString("path"));
        assertTrue(file.getPath(), file.isFile() && file.length() > 0);
    }

    @Test
    public void advertisingIdIsKeptPerDevice() throws Exception {
        NPAForUnreal.getAdvertisingId();
        NPAForUnreal.getAdvertisingId();
        awaitResults(2);
        String id = resultOf(NXToyRequestType.GetAdvertisingId).getString("advertisingId");
        // Both calls return identical JSON, so the id stays the same; it is 36 characters long.
        assertEquals(36, id.length());
        assertEquals(GameActivity.results.get(0).json, GameActivity.results.get(1).json);
    }

    @Test
    public void promotionKnownAndUnknownPlacement() throws Exception {
        PromotionService.addPlacement("main_menu", "Spring sale", "Bricks at half price");
        NPAForUnreal.showPromotion("main_menu");
        NPAForUnreal.getPromotion("main_menu");
        idle();
        // showPromotion ran before getPromotion, so the placement reports one impression; the
        // second resultOf reads the same newest answer again.
        assertEquals(1, resultOf(NXToyRequestType.GetPromotion).getInt("impressions"));
        assertEquals("Spring sale", resultOf(NXToyRequestType.GetPromotion).getString("title"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        NPAForUnreal.getPromotion("nowhere");
        idle();
        // A placement never added answers ERROR_NO_PROMOTION, for both get and show.
        assertEquals(NPAccount.ERROR_NO_PROMOTION, last(NXToyRequestType.GetPromotion).errorCode);
        NPAForUnreal.showPromotion("nowhere");
        idle();
        assertEquals(NPAccount.ERROR_NO_PROMOTION, last(NXToyRequestType.ShowPromotion).errorCode);
    }
}
