package com.epicgames.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.callalin.npaccount.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.callalin.npaccount.NPAForUnreal;
import kr.co.callalin.toy.android.ui.backup.NPDataBackupDialog;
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

        // Data backup: the token the account server made, shown in fours; closing reports 90104.
        NPAForUnreal.showDataBackup();
        for (int i = 0; i < 2000 && activity.getFragmentManager().findFragmentByTag(NPDataBackupDialog.TAG) == null; i++) {
            idle();
            Thread.sleep(5);
        }
        Dialog backup = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(NPDataBackupDialog.TAG)).getDialog();
        System.out.println("showDataBackup -> token " + ((TextView) backup.findViewById(R.id.mgToken)).getText());
        backup.findViewById(R.id.closeBtn).performClick();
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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
