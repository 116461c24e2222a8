package com.epicgames.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callalin.npaccount.R;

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

        for (GameActivity.EngineResult result : GameActivity.results) {
            System.out.println("engine received: " + result);
        }
        accountServer.stop();
    }

    /** Terms: the consent dialog as the engine opens it, every term ticked, then agreed. */
    @Test
    public void termsOfAgree() throws Exception {
        AccountServer accountServer = new AccountServer();
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("NPAccountServerURL", accountServer.getURL());
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        GameActivity.results.clear();
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        NPAForUnreal.enterToy(activity);
        await(1);
        NPAForUnreal.login(activity, 9999);
        await(2);

        NPAForUnreal.showTermsOfAgree();
        idle();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NPAgreeTermsDialog")).getDialog();
        ViewGroup terms = (ViewGroup) dialog.findViewById(R.id.npterms_terms);
        for (int i = 0; i < 2000 && terms.getChildCount() == 0; i++) {
            idle();
            Thread.sleep(5);
        }
        for (int i = 0; i < terms.getChildCount(); i++) {
            System.out.println("term shown: " + ((TextView) terms.getChildAt(i).findViewById(R.id.npterms_item_title)).getText());
            terms.getChildAt(i).findViewById(R.id.npterms_item_checkbox).performClick();
        }
        dialog.findViewById(R.id.npterms_agree).performClick();
        await(3);
        System.out.println("showTermsOfAgree, all agreed -> engine received: " + GameActivity.results.get(2));
        GameActivity.results.clear();
        accountServer.stop();
    }

    /** Idles the main looper until the engine has received this many results in all. */
    private static void await(int count) throws InterruptedException {
        for (int i = 0; i < 2000 && GameActivity.results.size() < count; i++) {
            idle();
            Thread.sleep(5);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
