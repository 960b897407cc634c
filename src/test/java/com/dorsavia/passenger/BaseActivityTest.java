/*
 * Drives MainActivity through Robolectric to check what it gets from BaseActivity: notification
 * dialogs one at a time, across pause and recreation, the DialogDismisser's early returns, the
 * busy spinner and its timeout, fleet data cached from FleetManager events, localized text and
 * lifecycle logging. Each test starts from a fresh resumed activity, and the helpers run the main
 * looper so queued work lands before each assertion.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.Fleet;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // setup runs create, start and resume, so each test begins with a resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        // takes the activity off the default EventBus, which outlives the test
        controller.pause().stop().destroy();
    }

    private MainActivity activity() {
        return controller.get();
    }

    private static void idle() {
        // Runs whatever is due now on the main looper, such as fragment transactions and posted
        // work; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void receive(String message) {
        // A non-null message posts NOTIFICATION_MESSAGE_AVAILABLE; idling then lets the activity's
        // dialog transaction run.
        AppController.getInstance().setNotificationMessage(message);
        idle();
    }

    private static List<Dialog> showing() {
        // Robolectric keeps dismissed dialogs in its list, so only those still showing count.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    private static void pressButton() {
        ((AlertDialog) showing().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The launcher activity has no content of its own, so every view over its content is a spinner.
    private int spinners() {
        return ((ViewGroup) activity().findViewById(android.R.id.content)).getChildCount();
    }

    @Test
    public void notificationShowsOneDialogAtATimeUntilItCloses() {
        // The second message comes while the first dialog shows; the assertions prove it opens no
        // second dialog and leaves the first text as it was.
        receive("Your driver is here");
        receive("Your driver is waiting");
        assertEquals(1, showing().size());
        TextView message = showing().get(0).findViewById(android.R.id.message);
        assertEquals("Your driver is here", message.getText().toString());

        // OK clears both the message and the dialog, freeing the way for the next notification.
        pressButton();
        assertTrue(showing().isEmpty());
        assertFalse(AppController.getInstance().hasNotificationMessage());

        receive("Your driver has left");
        assertEquals(1, showing().size());
        showing().get(0).cancel();
        idle();
        assertTrue(showing().isEmpty());
        assertFalse(AppController.getInstance().hasNotificationMessage());

        receive("Trip ended");
        assertEquals(1, showing().size());
    }

    @Test
    public void notificationThatArrivesWhilePausedShowsOnResume() {
        // Paused, the activity gets no event, so nothing shows; the message stays in AppController
        // and resuming finds it.
        controller.pause();
        receive("Your driver is here");
        assertTrue(showing().isEmpty());

        controller.resume();
        idle();
        assertEquals(1, showing().size());
    }

    @Test
    public void notificationSurvivesRecreationAsOneWorkingDialog() {
        receive("Your driver is here");
        // After recreation the restored fragment and the new activity must leave exactly one
        // dialog, with no error logged under the app's tag.
        controller.recreate();
        idle();
        assertEquals(1, showing().size());
        assertTrue(ShadowLog.getLogsForTag("Dorsavia").stream().noneMatch(l -> l.type == Log.ERROR));

        // OK on the restored dialog must still reach the new activity and free the next
        // notification.
        pressButton();
        assertTrue(showing().isEmpty());
        receive("Trip ended");
        assertEquals(1, showing().size());
    }

    @Test
    public void dismisserFreesTheNextNotificationOnEveryEarlyReturn() {
        MainActivity activity = activity();
        // With the flag set and no dialog, the dismisser must still clear the flag.
        activity.notificationShowing.set(true);
        new DialogDismisser(activity).run();
        assertFalse(activity.notificationShowing.get());

        receive("Your driver is here");
        // With the dialog fragment detached, the dismisser must clear both the flag and the stored
        // dialog.
        activity.getSupportFragmentManager().beginTransaction().detach(activity.notificationDialog).commit();
        idle();
        new DialogDismisser(activity).run();
        assertFalse(activity.notificationShowing.get());
        assertNull(activity.notificationDialog);

        receive("Trip ended");
        // With the activity finishing, the dismisser clears the flag but keeps the stored dialog.
        activity.finish();
        new DialogDismisser(activity).run();
        assertFalse(activity.notificationShowing.get());
        assertNotNull(activity.notificationDialog);
    }

    @Test
    public void busySpinnerShowsOnceAndHides() {
        activity().showBusySpinner();
        idle();
        activity().showBusySpinner();
        idle();
        assertEquals(1, spinners());

        activity().hideBusySpinner();
        idle();
        assertEquals(0, spinners());

        activity().showBusySpinner();
        idle();
        // An incoming notification takes away a showing spinner.
        receive("Your driver is here");
        assertEquals(0, spinners());
    }

    @Test
    public void busySpinnerRemovesItselfAfterItsTimeout() {
        // The timeout is in milliseconds: the spinner is still there at 400 ms and gone once 500
        // ms have passed.
        activity().showBusySpinnerWithTimeout(500);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, spinners());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, spinners());

        activity().showBusySpinner();
        idle();
        assertEquals(1, spinners());
    }

    @Test
    public void cachedFleetTakesOverAnUpdateOnItsNextCall() {
        Fleet first = new Fleet(new JSONObject());
        Fleet second = new Fleet(new JSONObject());
        FleetManager.getInstance(activity()).setFleet(first);
        assertSame(first, activity().getCachedData());

        // not received while paused
        controller.pause();
        FleetManager.getInstance(activity()).setFleet(second);
        controller.resume();
        // Resuming does not fetch the missed update; the cache keeps the first fleet until the
        // next FLEET_DATA_UPDATED arrives.
        assertSame(first, activity().getCachedData());

        FleetManager.getInstance(activity()).setFleet(second);
        assertSame(second, activity().getCachedData());
    }

    @Test
    public void localizedTextIsTheAppsString() {
        assertEquals("OK", activity().getLocalizedText(R.string.ok));
    }

    @Test
    public void lifecycleIsLoggedToAnalytics() {
        controller.pause().resume();
        List<String> events = ShadowLog.getLogsForTag("Dorsavia").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("logEvent(): MainActivity")).collect(Collectors.toList());
        // onResume logs twice, once from setup and once after the pause; pause logs no matching
        // event.
        assertEquals(List.of("logEvent(): MainActivity {lifecycle=onCreate()}",
                "logEvent(): MainActivity {lifecycle=onResume()}",
                "logEvent(): MainActivity {lifecycle=onResume()}"), events);
    }
}
