/*
 * Stand-in for the context-wrapping library that BaseActivity.attachBaseContext calls under this
 * shortened name; no registry serves it. It hands back the given context wrapped, changing nothing.
 */
package a.a.a.a;

import android.content.Context;
import android.content.ContextWrapper;

public class c {
    public static Context a(Context context) {
        return new ContextWrapper(context);
    }
}
