package brimedor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

/**
 * A support FragmentActivity with an onActivityCreated hook, called at the end of onCreate, and
 * the main thread's Handler.
 */
public class BaseFragmentActivity extends FragmentActivity {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onActivityCreated(savedInstanceState);
    }

    protected void onActivityCreated(Bundle savedInstanceState) {
    }

    public Handler getUiHandler() {
        return uiHandler;
    }
}
