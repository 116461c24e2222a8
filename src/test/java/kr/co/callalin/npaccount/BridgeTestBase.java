/*
 * Runs each test against a local AccountServer. It writes the server URL, and then any keys a
 * subclass adds in putMetaData, into the application's meta-data before GameActivity is built, so
 * the activity can read them while it starts. It also clears the static GameActivity.results list
 * first, so answers left over from an earlier test cannot match. Tests call the SDK and then poll
 * with awaitResult, or with a Results listener. Both idle the main looper on each round so that
 * posted callbacks run. The server is stopped after each test.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import toyserver.AccountServer;

/**
 * Starts the account server's stand-in, points the app at it and launches GameActivity; results
 * are read as the engine stand-in received them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected AccountServer server;
    protected Activity activity;

    @Before
    public void startApp() throws Exception {
        server = new AccountServer();
        Context context = RuntimeEnvironment.getApplication();
        // This is the Bundle held inside Robolectric's package info, edited in place. It has to be
        // filled here, before buildActivity below, for the activity to see these keys when it is
        // created.
        Bundle metaData = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("NPAccountServerURL", server.getURL());
        // The subclass hook runs after the server URL is written, so a subclass can add its own
        // keys or replace that one.
        putMetaData(metaData);
        GameActivity.results.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Subclasses add the settings of their own stand-ins. */
    protected void putMetaData(Bundle metaData) {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Keeps the results an SDK call hands to its listener. */
    protected static class Results implements NPListener {
        private final List<NXToyResult> results = new ArrayList<NXToyResult>();

        @Override
        public synchronized void onResult(NXToyResult result) {
            results.add(result);
        }

        /**
         * Polls for up to 10 seconds, idling the main looper each round so posted callbacks can
         * deliver. It returns and removes the oldest result, so a second await gets the next one
         * in arrival order. If nothing arrives in time, the test fails.
         */
        public NXToyResult await() {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Locks the same monitor that onResult holds, because results may be added from
                // another thread while this loop reads them.
                synchronized (this) {
                    if (!results.isEmpty()) {
                        return results.remove(0);
                    }
                }
                sleep();
            }
            fail("no result");
            return null;
        }
    }

    protected static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the next result with this tag that the engine stand-in received. */
    protected GameActivity.EngineResult awaitResult(int requestTag) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Synchronized on the shared list. Results with other tags are skipped and left for
            // later awaits. The remove inside the for-each is followed at once by a return, so
            // iteration never goes on over the changed list.
            synchronized (GameActivity.results) {
                for (GameActivity.EngineResult result : GameActivity.results) {
                    if (result.requestTag == requestTag) {
                        GameActivity.results.remove(result);
                        return result;
                    }
                }
            }
            sleep();
        }
        // The failure message prints every result still waiting, which shows the tags that did
        // arrive.
        fail("no result with tag " + requestTag + "; received " + GameActivity.results);
        return null;
    }
}
