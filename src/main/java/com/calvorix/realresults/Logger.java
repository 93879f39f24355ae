package com.calvorix.realresults;

// Logging is switched off; these methods do nothing.
public class Logger {

    /**
     * Callers may keep logging calls; they cost only argument building.
     */
    public static void logInfo(String tag, String logMessage){
    }

    public static void logWarning(String tag, String logMessage){
    }

    public static void logError(String tag, String logMessage){
    }
}
