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

        // Game services, advertising id, promotion (issue 11)
        com.google.android.gms.games.GameServices.defineAchievement("first_brick", 0);
        com.promotion.PromotionService.addPlacement("main_menu", "Spring sale", "Bricks at half price");
        NPAForUnreal.unlockAchievementImmediate("first_brick");
        NPAForUnreal.connectGamePlatform();
        NPAForUnreal.unlockAchievementImmediate("first_brick");
        NPAForUnreal.submitScoreImmediate("high_scores", 1200);
        NPAForUnreal.loadCurrentPlayerLeaderboardScore("high_scores", 2, 0);
        NPAForUnreal.getPromotion("main_menu");
        NPAForUnreal.getAdvertisingId();
        idle();
        for (int i = 0; i < 100 && !GameActivity.results.get(GameActivity.results.size() - 1).json.contains("advertisingId"); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
            idle();
        }
        System.out.println("isEnableGamePlatform -> " + NPAForUnreal.isEnableGamePlatform());

        for (GameActivity.EngineResult result : GameActivity.results) {
            System.out.println("engine received: " + result);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
