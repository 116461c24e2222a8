/*
 * Runs the analytics library's dispatch queue, HTTP service and file storage on real threads,
 * recording every callback as text in one shared list that the assertions compare. The queue test
 * measures how many tasks overlap and checks that a throwing task does not stop later ones. The
 * HTTP test talks to a local AnalyticsServer. The storage test holds its queue with a latch inside
 * the first save's callback, so the tasks queued behind it can be inspected before they run.
 * Because results arrive on other threads, await polls the list for a prefix.
 */
package com.lanlevel.nxsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.networking.NxHttpTask;
import com.lanlevel.nxsignal.networking.NxHttpTaskHandler;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.queue.NxTaskStatus;
import com.lanlevel.nxsignal.server.AnalyticsServer;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageLoadTask;
import com.lanlevel.nxsignal.storage.NxStorageLoadTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorageSaveTask;
import com.lanlevel.nxsignal.storage.NxStorageSaveTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorageTask;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The analytics library's request queue, HTTP tasks and file storage, through their public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkQueueStorageTest {

    /**
     * Written from the library's worker threads, hence synchronized; its toString fixes both the
     * content and the order of callbacks.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void serialQueueRunsOneTaskAtATimeAndGoesOnAfterATaskThrows() throws Exception {
        // A flush interval: the timer's ticks drive the drain.
        DispatchQueue timed = DispatchQueue.getQueueWithKey("test.timed", DispatchQueue.DrainStrategy.SERIAL, 10L);
        // running counts tasks in flight and most keeps the peak; a serial queue must hold the
        // peak at 1 even though each task sleeps 80 ms.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            timed.add(() -> {
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                sleep(80);
                running.decrementAndGet();
                done.countDown();
            });
        }
        // All three tasks are added before the pause is lifted, so they are all waiting when
        // draining starts.
        timed.setPauseState(false);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, most.get());

        DispatchQueue queue = DispatchQueue.getQueueWithKey("test.serial", DispatchQueue.DrainStrategy.SERIAL);
        queue.setPauseState(false);
        CountDownLatch ran = new CountDownLatch(1);
        // The first task throws, and the latch in the second proves the drain carries on past it.
        queue.add(() -> {
            throw new IllegalStateException("task failed");
        });
        queue.add(ran::countDown);
        assertTrue("the task after the one that threw runs", ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void httpTaskReportsAFailureOnceAndAnEmptyBodyAsSuccess() throws Exception {
        AnalyticsServer server = AnalyticsServer.start();
        try {
            NxHttpTask bad = NxHttpService.getInstance().sendGet("http://127.0.0.1:port/api/config", null, new Recorder("bad"), null);
            // The failed request already reports 0 percent as soon as sendGet returns.
            assertEquals(0f, bad.getPercentStatus(), 0f);
            // No configuration is set, so the server answers 204 with no body.
            NxHttpService.getInstance().sendGet(server.getUrl() + "api/config",
                    Collections.singletonMap("current_version", "1"), new Recorder("config"), null);
            await("config");
            // The bad request fails once with 503, then the config request succeeds with 204 and
            // an empty body, in that order.
            assertEquals("[bad failed 503, config 204 \"\"]", seen.toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void storageKeepsLineBreaksReportsProgressAndFailsAFullDisk() throws Exception {
        NxAndroidHelper.getInstance().setMainActivity(Robolectric.buildActivity(Activity.class).get());
        CountDownLatch gate = new CountDownLatch(1);
        NxStorage.getInstance().saveToFile("lines", new Saver("lines", "a\nb\r\nc", gate));
        // The save above holds the storage queue, so this load has not opened its file yet.
        NxTaskStatus load = NxStorage.getInstance().loadFromFile("lines", new Loader(), "UTF8");
        assertEquals(0f, load.getPercentStatus(), 0f);
        // The cast exposes getPath, so the file can be replaced before the queued save opens it.
        NxStorageTask full = (NxStorageTask) NxStorage.getInstance().saveToFile("full", new Saver("full", "x", null));
        File file = new File(full.getPath());
        file.delete();
        // The file becomes a link to /dev/full, where every write fails for lack of space, so this
        // save must report failure.
        Files.createSymbolicLink(file.toPath(), new File("/dev/full").toPath());
        // Releasing the gate lets the first save write its text; the load and the full-disk save
        // then run in queue order.
        gate.countDown();
        await("full");
        // The load returns the LF and CRLF breaks unchanged, and the full save fails; the
        // successful first save adds nothing to seen.
        assertEquals("[loaded a\nb\r\nc, full failed]", seen.toString());
    }

    /**
     * Polls every 10 ms, for up to ten seconds, until the recorded text contains the prefix. It
     * never fails on timeout, leaving that to the assertion that follows.
     */
    private void await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !seen.toString().contains(prefix)) {
            Thread.sleep(10);
        }
    }

    /**
     * Wraps the checked interrupt so it can be called inside the Runnable lambdas.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records a success as name, status code and quoted body, and a failure as name and status
     * code, so an empty body shows as "".
     */
    private class Recorder implements NxHttpTaskHandler {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void handleSuccessfulHttpTaskCallback(NxHttpTask task) {
            seen.add(name + " " + task.getStatusCode() + " \"" + task.getStringBody() + "\"");
        }

        @Override
        public void handleFailedHttpTaskCallback(NxHttpTask task) {
            seen.add(name + " failed " + task.getStatusCode());
        }
    }

    private class Saver implements NxStorageSaveTaskHandler {
        private final String name;
        private final String text;
        private final CountDownLatch gate;

        Saver(String name, String text, CountDownLatch gate) {
            this.name = name;
            this.text = text;
            this.gate = gate;
        }

        @Override
        public void handleSuccessfulSaveTaskCallback(NxStorageSaveTask task) {
            try {
                // Only the first save has a gate; waiting inside its success callback holds the
                // storage queue until the test releases it, or for at most five seconds.
                if (gate != null) {
                    gate.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The text is written from inside the callback, after any wait.
            task.saveString(text);
        }

        @Override
        public void handleFailedSaveTaskCallback(NxStorageSaveTask task) {
            seen.add(name + " failed");
        }
    }

    private class Loader implements NxStorageLoadTaskHandler {
        @Override
        public void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task) {
            // The load's companion data is passed as text to getStringValue to read the file's
            // contents.
            seen.add("loaded " + task.getStringValue(task.getCompanionData().toString()));
        }

        @Override
        public void handleFailedLoadTaskCallback(NxStorageLoadTask task) {
            seen.add("load failed");
        }
    }
}
