/*
 * Holds a named FIFO of Runnable tasks and leaves running them to the shared QueueProcessor, which
 * creates one DispatchQueue per key through the static getQueueWithKey methods. A new queue starts
 * paused and keeps its tasks until setPauseState(false). Only SERIAL allocates a task list; under
 * NONE, add logs an error and drops the task. Without a positive flush interval each add requests
 * a drain; with one, tasks wait for the processor's timer or an explicit flush.
 */
package com.lanlevel.nxsignal.queue;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DispatchQueue {

    public enum DrainStrategy {
        NONE,
        SERIAL,
    }

    private static String TAG = "DispatchQueue";
    private final DrainStrategy queueStrategy;
    private final List<Runnable> queue;
    private final String queueKey;
    private boolean paused;
    private Object _lock = new Object();
    private Long flushInterval;

    protected DispatchQueue(String queueKey, DrainStrategy strategy) {
        this(queueKey, strategy, null);
    }

    protected DispatchQueue(String queueKey, DrainStrategy strategy, Long flushInterval) {
        this.queueStrategy = strategy;
        this.queueKey = queueKey;
        this.flushInterval = flushInterval;
        // processQueue skips paused queues, so tasks added before setPauseState(false) stay in the
        // list until the unpause requests a drain.
        this.paused = true;
        if (this.queueStrategy == DrainStrategy.SERIAL) {
            queue = Collections.synchronizedList(new LinkedList<Runnable>());
        } else {
            queue = null;
        }
    }

    public static DispatchQueue getQueueWithKey(String queueKey, DrainStrategy strategy) {
        return QueueProcessor.getQueueWithKey(queueKey, strategy, null);
    }

    public static DispatchQueue getQueueWithKey(String queueKey, DrainStrategy strategy, Long flushInterval) {
        return QueueProcessor.getQueueWithKey(queueKey, strategy, flushInterval);
    }

    /**
     * The processor starts a drain only if none is running for this key, so a burst of adds is
     * served by one drain that keeps popping until the list is empty.
     */
    public void add(Runnable task) {
        if (queue != null) {
            queue.add(task);
            if (!hasFlushInterval()) {
                QueueProcessor.getInstance().processQueue(queueKey);
            }
        } else {
            NxLogger.error(TAG, "[add] Queue %s was never created. Cannot add to.", queueKey);
        }
    }

    public void flush() {QueueProcessor.getInstance().processQueue(queueKey);
    }

    public DrainStrategy getStrategy() {
        return this.queueStrategy;
    }

    /**
     * Returns null both for a queue without a list and for an empty one, and logs only the empty
     * case, so callers must check for null.
     */
    protected Runnable popQueue() {
        Runnable nextTask = null;
        synchronized (_lock) {
            if (this.queue != null) {
                if (!this.queue.isEmpty()) {
                    nextTask = this.queue.remove(0);
                } else if (this.queue.isEmpty()) {
                    NxLogger.error(TAG, "[popQueue] Tried to pop an empty queue.");
                }
            }
        }
        return nextTask;
    }

    public boolean isEmpty() {
        return this.queue != null ? this.queue.isEmpty() : true;
    }

    public void setPauseState(boolean pause) {
        this.paused = pause;
        if (!this.paused) {
            QueueProcessor.getInstance().processQueue(this.queueKey);
        }
    }
    
    public boolean isPaused() {
        return this.paused;
    }

    public int count() {
        int len = 0;
        if (this.queue != null) {
            len = this.queue.size();
        }
        return len;
    }

    public boolean hasFlushInterval() {
        return (this.flushInterval != null && this.flushInterval > 0L);
    }

    public Long getFlushInterval() {
        return this.flushInterval;
    }

    public String getQueueKey() {
        return this.queueKey;
    }

    public void clear() {
        synchronized (_lock) {
            if (this.queue != null) {
                this.queue.clear();
            }
        }
    }
}
