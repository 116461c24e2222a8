/*
 * Static logging front end that filters messages by level, writes them to the Android log under a
 * combined tag, and forwards error and fatal messages to NxErrorHandler. The threshold and the
 * console flag are process-wide static state set by the setters. Each log call reads the
 * environment from NxAndroidHelper to build the tag.
 */
package com.lanlevel.nxsignal.logging;

import android.util.Log;

import com.lanlevel.nxsignal.utils.NxAndroidHelper;

public class NxLogger {
    public static final String NEXON_TAG = "LanleVel";

    /**
     * The threshold defaults to INFO, and the console flag defaults to false, so until it is set
     * only WARN and above are written.
     */
    private static LogLevel currentLogLevel = LogLevel.INFO;
    private static boolean isOutputLoggingToConsole;

    private static void actuallyLogMessage(String tag, LogLevel level, String format, Object[] args) {
        String env = NxAndroidHelper.getInstance().getOptions().getEnvironment();

        // A message passes when its level is at or above the threshold and either console output
        // is on or the level is WARN or above. Example: with threshold VERBOSE and console off,
        // verbose is dropped and warn is written. A null format writes nothing.
        if (currentLogLevel.getIntValue() <= level.getIntValue()
                && (isOutputLoggingToConsole || level.getIntValue() >= LogLevel.WARN.getIntValue())
                && format != null) {

            String body = String.format(format, args);
            String envTag = "[" + env + "]";

            // Example: tag "NxHttpTask" with environment "dev" gives the log tag "LanleVel
            // NxHttpTask[dev]".
            String logTag = NEXON_TAG + " " + tag + envTag;

            switch (level) {
                case VERBOSE:
                    Log.v(logTag, body);
                    break;
                case INFO:
                    Log.i(logTag, body);
                    break;
                case WARN:
                    Log.w(logTag, body);
                    break;
                case ERROR:
                    Log.e(logTag, body);
                    break;
                // Only FATAL reaches this branch, and it is written with Log.wtf.
                default:
                    Log.wtf(logTag, body);
                    break;
            }
        }
    }

    public static void setCurrentLogLevel(LogLevel logLevelValue) {
        currentLogLevel = logLevelValue;
    }

    /**
     * Names are matched case-insensitively: "debug" selects VERBOSE, any unrecognized name selects
     * INFO, and null leaves the level unchanged.
     */
    public static void setCurrentLogLevelFromString(String logLevelString) {
        if (logLevelString != null) {
            if (logLevelString.equalsIgnoreCase("debug")) {
                currentLogLevel = LogLevel.VERBOSE;
            }
            else if (logLevelString.equalsIgnoreCase("info")) {
                currentLogLevel = LogLevel.INFO;
            }
            else if (logLevelString.equalsIgnoreCase("warn")) {
                currentLogLevel = LogLevel.WARN;
            }
            else if (logLevelString.equalsIgnoreCase("error")) {
                currentLogLevel = LogLevel.ERROR;
            }
            else if (logLevelString.equalsIgnoreCase("fatal")) {
                currentLogLevel = LogLevel.FATAL;
            }
            else {
                currentLogLevel = LogLevel.INFO;
            }
        }
    }

    public static void setIsOutputLoggingToConsole(boolean value) {
        NxLogger.isOutputLoggingToConsole = value;
    }

    public static void verbose(String tag, String body, Object... args) {
        actuallyLogMessage(tag, LogLevel.VERBOSE, body, args);
    }

    public static void info(String tag, String body, Object... args) {
        actuallyLogMessage(tag, LogLevel.INFO, body, args);
    }

    public static void warn(String tag, String body, Object... args) {
        actuallyLogMessage(tag, LogLevel.WARN, body, args);
    }

    public static void error(String tag, String body, Object... args) {
        actuallyLogMessage(tag, LogLevel.ERROR, body, args);
        // The raw format string, not the formatted text, is reported with code 0. The report is
        // made even when the level filter suppressed the log line, and NxErrorHandler drops it
        // unless sending was enabled.
        NxErrorHandler.getInstance().sendError(body, 0);
    }

    public static void fatal(String tag, String body, Object... args) {
        actuallyLogMessage(tag, LogLevel.FATAL, body, args);
        NxErrorHandler.getInstance().sendError(body, 0);
    }

    public enum LogLevel {
        /**
         * The integer values give the ordering used for filtering, from 1 for VERBOSE to 5 for
         * FATAL; toString returns the name passed in.
         */
        VERBOSE("VERBOSE", 1), INFO("INFO", 2), WARN("WARN", 3), ERROR("ERROR", 4), FATAL("FATAL", 5);

        private int intValue;
        private String strValue;

        LogLevel(String str, int value) {
            intValue = value;
            strValue = str;
        }

        public String toString() {
            return this.strValue;
        }

        public int getIntValue() {
            return this.intValue;
        }


    }

}
