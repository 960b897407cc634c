/*
 * Stand-in for the Answers analytics service, which no registry here serves. It writes each event,
 * with its attributes, to the log.
 */
package com.crashlytics.android.answers;

import brimedor.Logger;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logEvent(String name, EventAttributes attributes) {
        Logger.logInfo(name + " " + attributes);
    }
}
