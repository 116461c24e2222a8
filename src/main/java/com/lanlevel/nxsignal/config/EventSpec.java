package com.lanlevel.nxsignal.config;

import java.util.List;
import java.util.Map;

/**
 * One event of the configuration: its priority, its columns in check order and their specs. The
 * name is the key the configuration files it under.
 */
public class EventSpec {

    private int priority;
    private List<String> eventColumnList;
    private Map<String, ColumnSpec> columnSpecMap;

    public EventSpec(String eventName, int priority, List<String> eventColumnList,
                     Map<String, ColumnSpec> columnSpecMap) {
        this.priority = priority;
        this.eventColumnList = eventColumnList;
        this.columnSpecMap = columnSpecMap;
    }

    public int getPriority() {
        return priority;
    }

    public List<String> getEventColumnList() {
        return eventColumnList;
    }

    public Map<String, ColumnSpec> getColumnSpecMap() {
        return columnSpecMap;
    }
}
