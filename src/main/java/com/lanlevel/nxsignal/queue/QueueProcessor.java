/*
 * Keeps one DispatchQueue per key in a singleton and drains the queues on a cached thread pool.
 * processQueue starts at most one non-timer drain task per key and records it in processQueueTasks
 * until that task finishes. A SERIAL drain runs tasks one after another on the drain's own thread;
 * for other strategies the drain hands each popped task to the pool. Queues with a flush interval
 * also get a Timer task whose ticks only call processQueue, so their draining goes through the
 * same one-drain-per-key path.
 */
package com.lanlevel.nxsignal.queue;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class QueueProcessor {

    private static String TAG = "QueueProcessor";
    /**
     * A cached pool gives each drain and each non-serial task an idle or new thread, so drains for
     * different keys run in parallel.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private Map<String, DispatchQueue> queues;
    private Map<String, ProcessingQueueTask> processQueueTasks;
    private Timer scheduledTimer;
    private static QueueProcessor sharedInstance;

    protected static synchronized QueueProcessor getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new QueueProcessor();
        }
        return sharedInstance;
    }

    static DispatchQueue getQueueWithKey(String queueKey, DispatchQueue.DrainStrategy strategy, Long flushInterval) {
        return getQueueWithKey(QueueProcessor.getInstance(), queueKey, strategy, flushInterval);
    }

    /**
     * Synchronized on the class, so two first calls for one key cannot both create a queue; the
     * first call fixes the key's strategy and interval, and later calls get that queue whatever
     * they pass.
     */
    private static synchronized DispatchQueue getQueueWithKey(QueueProcessor qp, String queueKey, DispatchQueue.DrainStrategy strategy, Long flushInterval) {
        DispatchQueue queue = qp.queues.get(queueKey);
        if (queue == null) {
            NxLogger.verbose(TAG, "[getQueueWithKey] Creating new queue %s", queueKey);
            queue = new DispatchQueue(queueKey, strategy, flushInterval);
            qp.queues.put(queueKey, queue);

            if (queue.hasFlushInterval()) {
                ProcessingQueueTask pqt = new ProcessingQueueTask(queueKey, true);
                NxLogger.verbose(TAG, "[getQueueWithKey] Queue %s has a flush interval of %d milliseconds", queueKey, queue.getFlushInterval());
                // The first tick fires at once and then every flushInterval milliseconds; with
                // 5000 a tick every five seconds starts a drain if the queue is unpaused and none
                // is running.
                qp.scheduledTimer.scheduleAtFixedRate(pqt, 0, queue.getFlushInterval());
            }
        }
        return queue;
    }

    private QueueProcessor() {
        queues = Collections.synchronizedMap(new HashMap<String, DispatchQueue>());
        processQueueTasks = Collections.synchronizedMap(new HashMap<String, ProcessingQueueTask>());
        scheduledTimer = new Timer();
    }

    private void process(Runnable task) {
        threadPool.execute(task);
    }

    /**
     * Synchronized on the instance so the marker check and put are one step; a call made while a
     * drain for the key is running does nothing, since that drain picks up the new tasks.
     */
    protected synchronized void processQueue(String key) {
        DispatchQueue q = queues.get(key);
        if (q != null) {
            if (!q.isPaused()) {
                if (!processQueueTasks.containsKey(key)) {
                    ProcessingQueueTask pqt = new ProcessingQueueTask(key, false);
                    processQueueTasks.put(key, pqt);
                    process(pqt);
                }
            }
        }
    }

    private static class ProcessingQueueTask extends TimerTask {
        private static String TAG = "ProcessingQueueTask";
        private final String queueKey;
        private final boolean isTimer;

        ProcessingQueueTask(String key, boolean isTimer) {
            this.queueKey = key;
            this.isTimer = isTimer;
        }

        @Override
        public void run() {
            QueueProcessor qp = QueueProcessor.getInstance();
            DispatchQueue q = qp.queues.get(this.queueKey);
            while(!q.isPaused() && !q.isEmpty()) {
                if (q.getStrategy() == DispatchQueue.DrainStrategy.SERIAL) {
                    // A timer tick runs no tasks itself: it requests an ordinary drain and stops,
                    // so tasks still run on a pool thread under the per-key marker.
                    if (isTimer) {
                        qp.processQueue(this.queueKey);
                        break;
                    } else {
                        // SERIAL tasks run inline on this single drain thread, one at a time in
                        // FIFO order. A task that throws is logged, and the drain goes on.
                        Runnable r = q.popQueue();
                        try {
                            if (r != null) r.run();
                        } catch (RuntimeException e) {
                            NxLogger.error(TAG, "[run] Task on queue %s threw %s", this.queueKey, e);
                        }
                    }
                } else {
                    Runnable r = q.popQueue();
                    if (r != null) qp.process(r);
                }
            }
            // Clearing the marker lets the next processQueue call start a new drain; a task added
            // after the loop saw the queue empty starts one here. The timer tick sets no marker, so
            // it clears none: the marker belongs to the drain it started.
            if (!isTimer) {
                qp.processQueueTasks.remove(this.queueKey);
                if (!q.isEmpty()) qp.processQueue(this.queueKey);
            }
        }
    }
}
