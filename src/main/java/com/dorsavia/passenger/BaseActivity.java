/*
 * Base class for the app's activities: it logs lifecycle analytics events, listens on the EventBus
 * only between onResume and onPause, and manages a notification dialog and a busy spinner. A
 * notification is shown on resume when AppController reports a waiting message, or when an
 * AppEvent arrives on the main thread. showNotificationDialog sets notificationShowing, and
 * DialogDismisser, posted by scheduleHideNotificationDialog, clears it, so further notifications
 * are dropped until the current one is dismissed. Fleet updates are staged in pendingData under
 * lock and only swapped into cachedData when getCachedData is called, so callers see the same
 * fleet between calls.
 */
package com.dorsavia.passenger;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.EventAttributes;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.fragment.BusySpinnerDialog;
import com.dorsavia.passenger.fragment.NotificationDialog;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.Fleet;
import com.dorsavia.passenger.util.ErrorLogger;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import brimedor.ActivityUtils;
import brimedor.ClassUtils;
import brimedor.Logger;

abstract public class BaseActivity extends brimedor.BaseFragmentActivity implements View.OnClickListener {

    /**
     * Guards pendingData and cachedData only; the dialog methods lock on the activity itself
     * instead.
     */
    private Object lock = new Object();
    /**
     * Fleet from the latest FLEET_DATA_UPDATED event that has not yet been handed out by
     * getCachedData; null when nothing is waiting.
     */
    private Fleet pendingData;
    private Fleet cachedData;

    /**
     * Spinner fragment currently added, or null once hideBusySpinner has run.
     */
    protected BusySpinnerDialog busySpinner = null;

    // Currently shown notification dialog, if any.
    NotificationDialog notificationDialog;

    // Flag for allowing single notification at a time.
    AtomicBoolean notificationShowing = new AtomicBoolean(false);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(a.a.a.a.c.a(newBase));
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        // The event is named after the concrete subclass, so each screen is reported separately.
        Answers.getInstance().logEvent(ClassUtils.getClassName(this.getClass()), new EventAttributes()
                .put("lifecycle", "onCreate()"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Answers.getInstance().logEvent(ClassUtils.getClassName(this.getClass()), new EventAttributes()
                .put("lifecycle", "onResume()"));

        // The check matters because EventBus throws if the same subscriber registers twice, and
        // onResume can run many times.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Events are not delivered while paused, so a notification that arrived in the meantime is
        // picked up here.
        if (AppController.getInstance().hasNotificationMessage()) {
            showNotificationDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After this, AppEvents posted while the activity is paused never reach it; onResume only
        // makes up for notifications, not fleet updates.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AppEvent event) {
        Logger.logDebug("Received AppEvent: " + event.type);
        // Delivered on the main thread, so the fragment transaction in showNotificationDialog runs
        // on the UI thread.
        if (event.type == AppEvent.TYPE.NOTIFICATION_MESSAGE_AVAILABLE) {
            showNotificationDialog();
        } else if (event.type == AppEvent.TYPE.FLEET_DATA_UPDATED) {
            synchronized (lock) {
                // Only stages the new fleet; what callers see changes on their next getCachedData
                // call.
                pendingData = FleetManager.getInstance(this).getFleet();
            }
        }
    }

    // Returns the cached fleet data, taking over a pending update if one has arrived.
    public Fleet getCachedData() {
        // The first call loads straight from FleetManager; later calls adopt any staged update.
        // Example: cachedData is F1 and an event stages F2, so this call returns F2 and clears
        // pendingData, and the next call returns F2 again. If pendingData is set while cachedData
        // is still null, the first call loads from FleetManager and leaves pendingData for the
        // following call.
        synchronized (lock) {
            if (cachedData == null) {
                cachedData = FleetManager.getInstance(this).getFleet();
            } else if (pendingData != null) {
                cachedData = pendingData;
                pendingData = null;
            }
        }
        return cachedData;
    }

    public String getLocalizedText(int resId) {
        return AppController.getInstance().getLocalizedString(resId);
    }

    private void showNotificationDialog() {
        try {
            // synchronized with in this specific instance
            synchronized (this) {
                // Skips the transaction when ActivityUtils reports the activity as no longer
                // alive, since committing fragments then would fail.
                if (!ActivityUtils.isActivityAlive(this)) {
                    Logger.logDebug("cannot be added (anymore)");
                    return;
                }

                // allow only one instance of notification at a time
                if (notificationShowing.compareAndSet(false, true)) {
                    // Hides the spinner so it does not sit on top of the notification.
                    hideBusySpinner();

                    if (notificationDialog != null && notificationDialog.isAdded()) {
                        Logger.logWarning("notification dialog already visible");
                        return;
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // Any leftover fragment with the same tag is removed in the same transaction
                    // that adds the new dialog, so only one tagged dialog stays attached.
                    Fragment previousDialog = fm.findFragmentByTag("notification_dialog");
                    if (previousDialog != null) {
                        ft.remove(previousDialog);
                    }

                    // create and display
                    notificationDialog = NotificationDialog.newInstance();

                    // display using fragment manager
                    notificationDialog.show(ft, "notification_dialog");
                }
            }
        } catch (Exception e) {
            // Errors are logged and reported but not passed to the caller.
            Logger.logError("Error in showing a notification dialog");
            ErrorLogger.report(e, "Error in showing a notification dialog");
        }
    }

    public void scheduleHideNotificationDialog() {
        // Dismissal is posted to the UI handler, so this can be called from any thread and the
        // dialog is removed on the main thread after current work finishes.
        getUiHandler().post(new DialogDismisser(this));
    }

    public void showBusySpinner() {
        // The value is passed unchanged to BusySpinnerDialog.newInstance.
        showBusySpinnerWithTimeout(1000);
    }

    public void showBusySpinnerWithTimeout(int timeout) {
        try {
            // synchronized with in this specific instance
            synchronized (this) {
                if (!ActivityUtils.isActivityAlive(this)) {
                    Logger.logDebug("cannot be added (anymore)");
                    return;
                }

                // A second call while the spinner is attached is ignored, so the first spinner's
                // timeout stays in effect.
                if (busySpinner != null && busySpinner.isAdded()) {
                    Logger.logWarning("busy spinner already visible");
                    return;
                }
                busySpinner = BusySpinnerDialog.newInstance(timeout);
                // The spinner is added as a plain fragment over android.R.id.content, and
                // hideBusySpinner takes it away by removing that fragment.
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, busySpinner, "busy_spinner")
                        .commit();
            }
        } catch (Exception e) {
            Logger.logError("Error in showing a busy spinner");
            ErrorLogger.report(e, "Error in showing a busy spinner");
        }
    }

    public void hideBusySpinner() {
        try {
            // synchronized with in this specific instance
            synchronized (this) {
                // When the activity is dying, only the reference is dropped and no transaction is
                // attempted.
                if (!ActivityUtils.isActivityAlive(this)) {
                    Logger.logDebug("activity already dying");
                    busySpinner = null;
                    return;
                }

                if (busySpinner != null && busySpinner.isAdded()) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .remove(busySpinner)
                            .commit();
                } else {
                    Logger.logDebug("mBusySpinner == null or not added anymore");
                }
                // Cleared in both branches so the next showBusySpinner creates a fresh fragment.
                busySpinner = null;
            }
        } catch (Exception e) {
            Logger.logError("Error in hiding a busy spinner");
            ErrorLogger.report(e, "Error in hiding a busy spinner");
        }
    }
}
