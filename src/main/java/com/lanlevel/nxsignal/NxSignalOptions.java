package com.lanlevel.nxsignal;

/**
 * Options for NxSignal.start. The environment picks the server URLs of the configuration; a null
 * config means the one packaged with the app (asset nxconfig.json, or raw nxconfig under Unity).
 */
public class NxSignalOptions {

    private String environment;
    private String config;
    private boolean autoTrackLaunchEvents = false;
    private boolean outputLoggingToConsole = false;
    private String logLevel;

    public NxSignalOptions() {
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isAutoTrackLaunchEvents() {
        return autoTrackLaunchEvents;
    }

    public void setAutoTrackLaunchEvents(boolean autoTrackLaunchEvents) {
        this.autoTrackLaunchEvents = autoTrackLaunchEvents;
    }

    public boolean isOutputLoggingToConsole() {
        return outputLoggingToConsole;
    }

    public void setOutputLoggingToConsole(boolean outputLoggingToConsole) {
        this.outputLoggingToConsole = outputLoggingToConsole;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }
}
