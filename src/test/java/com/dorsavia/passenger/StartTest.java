package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on its host, as a launcher would: AppController, then the launcher activity up to
 * resumed. The README runs it with the log on the console.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(RuntimeEnvironment.getApplication(), AppController.getInstance());
        // Logged by onResume, under the tag that AppController sets.
        assertTrue(ShadowLog.getLogsForTag("Dorsavia").stream()
                .anyMatch(l -> l.msg.equals("logEvent(): MainActivity {lifecycle=onResume()}")));
    }
}
