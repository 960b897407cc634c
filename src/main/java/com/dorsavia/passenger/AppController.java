/*
 * Keeps the one running application in a static field, set in onCreate, so getInstance serves the
 * other classes, and sets the log tag from the app's name. It also holds the pending notification
 * message; a non-null message is announced on the default EventBus and null clears it silently.
 */
package com.dorsavia.passenger;

import android.app.Application;

import com.dorsavia.passenger.event.AppEvent;

import de.greenrobot.event.EventBus;

import brimedor.Logger;

public class AppController extends Application {

    private static AppController instance;

    /**
     * Volatile so a message set on one thread is seen at once by readers on another.
     */
    private volatile String notificationMessage;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
        Logger.setTag(getString(R.string.app_name));
        Logger.logInfo("AppController started");
    }

    public String getLocalizedString(int resId) {
        return getString(resId);
    }

    public boolean hasNotificationMessage() {
        return notificationMessage != null;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    /**
     * Keeps the message and announces it with NOTIFICATION_MESSAGE_AVAILABLE; null clears it.
     */
    public void setNotificationMessage(String message) {
        notificationMessage = message;
        if (message != null) {
            EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.NOTIFICATION_MESSAGE_AVAILABLE));
        }
    }
}
