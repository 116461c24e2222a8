package com.lanlevel.nxsignal.queue;

/**
 * What a queued task reports about itself: its progress and whether its stream is usable.
 */
public interface NxTaskStatus {
    float getPercentStatus();

    boolean isValid();
}
