package brimedor;

import android.app.Activity;

public class ActivityUtils {
    /**
     * False once the activity is finishing or destroyed.
     */
    public static boolean isActivityAlive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
