package com.lanlevel.nxsignal.event;

import java.util.Map;

/**
 * One validated event as it is handed to the adapters: its type, its merged parameters and the
 * priority its configuration gives it.
 */
public class NxEvent {

    private String eventType;
    private Map<String, Object> params;
    private int priority;

    public NxEvent(String eventType, Map<String, Object> params, int priority) {
        this.eventType = eventType;
        this.params = params;
        this.priority = priority;
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public int getPriority() {
        return priority;
    }
}
