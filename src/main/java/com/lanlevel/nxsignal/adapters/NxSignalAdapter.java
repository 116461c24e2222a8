/*
 * Batches validated events, posts them to the configured events endpoint and keeps unsent ones on
 * disk. start reads the batching settings, schedules a repeating FlushTask on a daemon Timer and
 * loads the events an earlier run stored. event queues each new event and then either flushes or
 * saves. flush moves one batch at a time into inFlight, and both HTTP callbacks lead to
 * finishBatch, which clears that batch or puts it back at the head. Each save writes the in-flight
 * batch plus the pending queue, so the file follows what is still unsent; queue state is guarded
 * by the adapter's monitor, and network and storage calls run outside it.
 */
package com.lanlevel.nxsignal.adapters;

import android.text.TextUtils;

import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.config.NxAdapterConfiguration;
import com.lanlevel.nxsignal.config.NxAnalyticsConfiguration;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.event.NxEvent;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.networking.NxHttpTask;
import com.lanlevel.nxsignal.networking.NxHttpTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageLoadTask;
import com.lanlevel.nxsignal.storage.NxStorageLoadTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorageSaveTask;
import com.lanlevel.nxsignal.storage.NxStorageSaveTaskHandler;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter for the configuration's "nxsignal" entry. Events are queued and sent in batches to
 * the environment's api_server_url as the entry's data says: at once for a trigger event or a
 * full queue, otherwise every interval, never closer than the cooldown. Unsent events are kept in
 * NxStorage and sent after the next start, marked batch_offline.
 */
public class NxSignalAdapter extends NxAdapter
        implements NxHttpTaskHandler, NxStorageLoadTaskHandler, NxStorageSaveTaskHandler {

    private static final String TAG = "NxSignalAdapter";
    private static final String ADAPTER_NAME = "nxsignal";
    private static final String EVENT_PATH_URL = "api/events";
    private static final String NX_SIGNAL_ADAPTER_STORAGE_FILE = "NxSignalAdapterStorageFile";

    /**
     * Defaults used when the adapter's configuration data lacks a key; start overwrites them
     * before the timer is created, and the millisecond values are given in seconds in the
     * configuration.
     */
    private int maxEventsPerBatch = 30;
    private Set<String> triggerEvents = new HashSet<>();
    private long sendCooldownMillis = 1000L;
    private int flushThreshold = 20;
    private int maxQueueSize = 100;
    private long sendIntervalMillis = 60000L;
    private int storageLimit = 10240;
    /**
     * Events whose priority is at or above this count as high priority in dropOverflow.
     */
    private int highPriorityThreshold = 10;
    private boolean highPriorityDroppable = true;

    private boolean started = false;
    /**
     * Unsent events, oldest at the head; requeued and reloaded events are put back at the head.
     */
    private final LinkedList<NxEvent> pending = new LinkedList<>();
    /** The batch being sent, or null; also the companion data of its request. */
    private List<NxEvent> inFlight = null;
    /**
     * Set when a flush is asked for while a batch is in flight, so that finishBatch sends again
     * right after a success.
     */
    private boolean flushRequested = false;
    /**
     * Time at which the last send started, checked against sendCooldownMillis in flush; the
     * initial 0 lets the first flush go at once.
     */
    private long lastSendMillis = 0L;
    private Timer timer;

    @Override
    public String getAdapterName() {
        return ADAPTER_NAME;
    }

    @Override
    public synchronized boolean isEnabled() {
        return started;
    }

    @Override
    public void start() {
        NxAdapterConfiguration adapterConfig = NxConfigurationManager.getInstance()
                .getAnalyticsConfiguration().getAdapterConfig(ADAPTER_NAME);
        Map<String, Object> data = adapterConfig.getConfigurationData();
        // Only numeric values are taken; a string or missing value keeps the default through
        // intValue.
        maxEventsPerBatch = intValue(data.get("max_events_per_batch_send"), maxEventsPerBatch);
        storageLimit = intValue(data.get("event_storage_limit"), storageLimit);
        highPriorityThreshold = intValue(data.get("high_priority_threshold"), highPriorityThreshold);
        if (data.get("high_priority_events_droppable") instanceof Boolean) {
            highPriorityDroppable = (Boolean) data.get("high_priority_events_droppable");
        }
        if (data.get("event_processing_triggers") instanceof JSONObject) {
            JSONObject triggers = (JSONObject) data.get("event_processing_triggers");
            JSONArray types = triggers.optJSONArray("trigger_events");
            for (int i = 0; types != null && i < types.length(); i++) {
                triggerEvents.add(types.optString(i));
            }
            // The configuration gives seconds, so send_cooldown 5 becomes 5000 ms; a missing key
            // keeps the default, because the fallback is the current value converted back to
            // seconds.
            sendCooldownMillis = triggers.optLong("send_cooldown", sendCooldownMillis / 1000L) * 1000L;
            flushThreshold = triggers.optInt("number_of_events_in_queue_flush_threshold", flushThreshold);
            maxQueueSize = triggers.optInt("max_acceptable_queue_size", maxQueueSize);
            sendIntervalMillis = triggers.optLong("time_till_batch_sending_to_server",
                    sendIntervalMillis / 1000L) * 1000L;
        }

        synchronized (this) {
            started = true;
            timer = new Timer(TAG, true);
            // The first periodic flush comes one interval after start and then repeats every
            // interval; the timer thread is a daemon, so it does not keep the process alive.
            timer.schedule(new FlushTask(), sendIntervalMillis, sendIntervalMillis);
        }
        NxLogger.info(TAG, "[start] Sending batches of %d, trigger events %s.", maxEventsPerBatch, triggerEvents);
        // Stored events arrive later in handleSuccessfulLoadTaskCallback and go ahead of anything
        // queued in the meantime.
        NxStorage.getInstance().loadFromFile(NX_SIGNAL_ADAPTER_STORAGE_FILE, this, "UTF8");
    }

    private static int intValue(Object value, int defaultValue) {
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    @Override
    public void event(NxEvent event) {
        boolean sendNow;
        synchronized (this) {
            pending.add(event);
            // The queue is trimmed before the trigger check, so the cap holds even when the event
            // is not sent at once.
            dropOverflow();
            sendNow = triggerEvents.contains(event.getEventType()) || pending.size() >= flushThreshold;
        }
        if (sendNow) {
            flush();
        } else {
            // Events that do not trigger a send are written out now, so they are on disk before
            // the next timed send.
            save();
        }
    }

    /**
     * Above the queue cap the oldest events go first; high-priority ones only if the
     * configuration lets them be dropped.
     */
    private void dropOverflow() {
        Iterator<NxEvent> oldestFirst = pending.iterator();
        // The loop stops once the size is back at the cap or the list runs out; if the remaining
        // events are high priority and not droppable, the queue stays above the cap. With a cap of
        // 100 and 101 events, the oldest droppable event is removed and the loop ends.
        while (pending.size() > maxQueueSize && oldestFirst.hasNext()) {
            NxEvent event = oldestFirst.next();
            if (highPriorityDroppable || event.getPriority() < highPriorityThreshold) {
                oldestFirst.remove();
                NxLogger.warn(TAG, "[event] Queue full, event %s dropped.", event.getEventType());
            }
        }
    }

    private void flush() {
        List<NxEvent> batch;
        synchronized (this) {
            if (inFlight != null) {
                // Only one request is in flight at a time; the request is remembered here and
                // acted on in finishBatch.
                flushRequested = true;
                return;
            }
            if (pending.isEmpty()) {
                return;
            }
            // The cooldown runs from the start of the previous send: a last send at 10000 ms, a
            // cooldown of 1000 and a current time of 10400 give a one-shot retry in 600 ms.
            long wait = lastSendMillis + sendCooldownMillis - System.currentTimeMillis();
            if (wait > 0) {
                timer.schedule(new FlushTask(), wait);
                return;
            }
            batch = new ArrayList<>();
            // Takes up to maxEventsPerBatch from the head, so the oldest events, requeued ones
            // included, go first.
            while (!pending.isEmpty() && batch.size() < maxEventsPerBatch) {
                batch.add(pending.removeFirst());
            }
            inFlight = batch;
            // inFlight is set inside the lock before the request goes out, so a concurrent flush
            // sees it and only sets flushRequested.
            lastSendMillis = System.currentTimeMillis();
        }

        JSONArray events = new JSONArray();
        for (NxEvent event : batch) {
            events.put(new JSONObject(event.getParams()));
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("events", events);
        } catch (JSONException e) {
            NxLogger.error(TAG, "[flush] %s", e.getMessage());
        }
        String url = NxConfigurationManager.getInstance().getAnalyticsConfiguration().getClientConfig()
                .getApiUrl(NxActivityManager.getInstance().getNxSignalOptions().getEnvironment()) + EVENT_PATH_URL;
        NxLogger.verbose(TAG, "[flush] Sending %d events to %s", batch.size(), url);
        // The batch list is passed as the request's companion data; finishBatch compares it by
        // identity to tell which request answered.
        NxHttpService.getInstance().sendPostJson(url, payload.toString(), this, batch);
    }

    /**
     * A 2xx answer ends the batch; any other outcome puts it back at the head of the queue for
     * the next send. A second callback for the same request is ignored.
     */
    private void finishBatch(NxHttpTask task, boolean sent) {
        boolean sendMore;
        synchronized (this) {
            // A stale or repeated callback finds the current batch different or already null, and
            // so changes nothing.
            if (task.getCompanionData() != inFlight || inFlight == null) {
                return;
            }
            if (!sent) {
                // Failed events go back to the head in their original order, ahead of events
                // queued during the send.
                pending.addAll(0, inFlight);
            }
            inFlight = null;
            // Decided inside the lock; the flag is cleared whether or not it is acted on.
            sendMore = flushRequested || pending.size() >= flushThreshold;
            flushRequested = false;
        }
        if (sent) {
            // Stored in seconds, like app_ts.
            NxSDKGeneratedValues.getInstance().storeLastEventSentTimestamp(System.currentTimeMillis() / 1000.0);
        } else {
            NxLogger.warn(TAG, "[finishBatch] Batch not accepted, status %d; kept for the next send.", task.getStatusCode());
        }
        save();
        // A failure gets no immediate retry; the batch waits for the timer, a trigger event or the
        // flush threshold.
        if (sent && sendMore) {
            flush();
        }
    }

    @Override
    public void handleSuccessfulHttpTaskCallback(NxHttpTask task) {
        // The status is grouped by hundreds: 204 gives 2 and counts as sent, while 304 gives 3 and
        // the batch is requeued.
        finishBatch(task, task.getStatusCode() / 100 == 2);
    }

    @Override
    public void handleFailedHttpTaskCallback(NxHttpTask task) {
        finishBatch(task, false);
    }

    private void save() {
        NxStorage.getInstance().saveToFile(NX_SIGNAL_ADAPTER_STORAGE_FILE, this);
    }

    /**
     * Writes the unsent events, newest kept first when they exceed the storage limit.
     */
    @Override
    public void handleSuccessfulSaveTaskCallback(NxStorageSaveTask task) {
        // The in-flight batch is saved too, because it is not yet confirmed; it goes before
        // pending so the send order is kept.
        List<NxEvent> unsent = new ArrayList<>();
        synchronized (this) {
            if (inFlight != null) {
                unsent.addAll(inFlight);
            }
            unsent.addAll(pending);
        }
        LinkedList<String> kept = new LinkedList<>();
        // Starts at two for the brackets and then adds one comma per event, one more than the
        // joined text needs.
        int size = 2;
        // Walks from newest to oldest and stops at the first event that does not fit, so every
        // older event is left out. With a limit of 10240 and 1000-char events, 10 are kept: 2 + 10
        // × 1001 = 10012 fits, and an 11th would make 11013.
        for (int i = unsent.size() - 1; i >= 0; i--) {
            String event = new JSONObject(unsent.get(i).getParams()).toString();
            size += event.length() + 1;
            if (size > storageLimit) {
                NxLogger.warn(TAG, "[save] Storage limit reached, %d older events not kept.", i + 1);
                break;
            }
            // addFirst restores oldest-first order in the written array.
            kept.addFirst(event);
        }
        task.saveString("[" + TextUtils.join(",", kept) + "]");
    }

    @Override
    public void handleFailedSaveTaskCallback(NxStorageSaveTask task) {
        NxLogger.error(TAG, "[handleFailedSaveTaskCallback] Failed to save to file %s", task.getLocalPath());
    }

    /**
     * Events kept by an earlier run come back ahead of the new ones, marked batch_offline.
     */
    @Override
    public void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task) {
        List<NxEvent> stored = new ArrayList<>();
        // Events parsed before an exception stay in stored and are still queued below.
        try {
            JSONArray events = new JSONArray(task.getStringValue(task.getCompanionData().toString()));
            NxAnalyticsConfiguration config = NxConfigurationManager.getInstance().getAnalyticsConfiguration();
            for (int i = 0; i < events.length(); i++) {
                Map<String, Object> params = NxUtils.convertJSONObjectToMap(events.getJSONObject(i));
                // Marks each event as coming from an earlier run, overriding the value it was
                // stored with.
                params.put("batch_offline", true);
                // A stored event without event_type gets the text "null" here.
                String eventType = String.valueOf(params.get("event_type"));
                stored.add(new NxEvent(eventType, params, config.getPriorityForEvent(eventType)));
            }
        } catch (Exception e) {
            // Unreadable text, or an event the current configuration no longer has.
            NxLogger.error(TAG, "[handleSuccessfulLoadTaskCallback] Stored events unreadable: %s", e.getMessage());
        }
        if (!stored.isEmpty()) {
            NxLogger.info(TAG, "[handleSuccessfulLoadTaskCallback] %d stored events queued.", stored.size());
            synchronized (this) {
                // Prepended so that the earlier run's events go out before this run's, and then
                // flushed at once.
                pending.addAll(0, stored);
            }
            flush();
        }
    }

    @Override
    public void handleFailedLoadTaskCallback(NxStorageLoadTask task) {
        NxLogger.verbose(TAG, "[handleFailedLoadTaskCallback] No stored events.");
    }

    /**
     * Calls flush on the timer thread, both for the periodic schedule and for the one-shot
     * cooldown retries.
     */
    private class FlushTask extends TimerTask {
        @Override
        public void run() {
            flush();
        }
    }
}
