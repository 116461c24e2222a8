package com.lanlevel.nxsignal.adapters;

import android.content.Context;
import android.content.Intent;

import com.lanlevel.nxsignal.event.NxEvent;

/**
 * An analytics destination. NxAdapterManager starts it when the configuration has an enabled
 * entry whose adapter_identifier equals getAdapterName, and then hands it every event.
 */
public abstract class NxAdapter {

    public abstract String getAdapterName();

    /**
     * Only a started adapter receives events.
     */
    public abstract boolean isEnabled();

    public abstract void start();

    public abstract void event(NxEvent event);

    /**
     * The install broadcast the manager kept; adapters that need none ignore it.
     */
    public void onReceive(Context context, Intent intent) {
    }
}
