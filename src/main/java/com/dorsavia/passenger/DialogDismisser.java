/*
 * Runnable that BaseActivity posts to dismiss its notification dialog and reset the
 * notificationShowing flag so another notification can be shown.
 */
package com.dorsavia.passenger;

import com.dorsavia.passenger.util.ErrorLogger;

import brimedor.ActivityUtils;
import brimedor.Logger;

class DialogDismisser implements Runnable {
    final BaseActivity activity;

    DialogDismisser(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // synchronized with in this specific instance
            synchronized (this) {
                // Acts only when a notification is marked as showing. The flag is reset before the
                // early returns below, so a later notification can still be shown even if this
                // dialog was not dismissed.
                if (activity.notificationShowing.compareAndSet(true, false)) {
                    if (activity.notificationDialog == null) {
                        // nothing to dismiss
                        return;
                    }
                    if (!ActivityUtils.isActivityAlive(activity)) {
                        Logger.logDebug("cannot be removed (anymore), activity is dying");
                        return;
                    }
                    // A dialog already detached or being removed is not dismissed again.
                    if (!activity.notificationDialog.isDetached() && !activity.notificationDialog.isRemoving()) {
                        activity.notificationDialog.dismiss();
                    } else {
                        Logger.logDebug("already cancelled/removed");
                    }
                    // Cleared so the isAdded check in showNotificationDialog does not see a stale
                    // dialog.
                    activity.notificationDialog = null;
                }
            }
        } catch (Exception e) {
            Logger.logError("Error in hiding a notification dialog");
            ErrorLogger.report(e, "Error in hiding a notification dialog");
        }
    }
}
