/*
 * Adds only an empty click handler to what BaseActivity does.
 */
package com.dorsavia.passenger;

import android.view.View;

/**
 * The launcher activity.
 */
public class MainActivity extends BaseActivity {
    @Override
    public void onClick(View v) {
    }
}
