package com.dorsavia.passenger.util;

import brimedor.Logger;

public class ErrorLogger {
    /**
     * Logs a caught error with its message.
     */
    public static void report(Throwable e, String message) {
        Logger.logError(message + ", " + e);
    }
}
