/*
 * Builds a centred indeterminate ProgressBar as the fragment's view, with the timeout kept in its
 * arguments so it survives the fragment's recreation. onCreate schedules the removal on the
 * activity's main-thread Handler, so the host must be a BaseFragmentActivity.
 */
package com.dorsavia.passenger.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import brimedor.BaseFragmentActivity;

/**
 * An indeterminate progress indicator over the activity's content. It removes itself when its
 * timeout, in milliseconds, passes while it is still added.
 */
public class BusySpinnerDialog extends Fragment {

    public static BusySpinnerDialog newInstance(int timeout) {
        BusySpinnerDialog f = new BusySpinnerDialog();
        Bundle args = new Bundle();
        args.putInt("timeout", timeout);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseFragmentActivity) getActivity()).getUiHandler().postDelayed(() -> {
            // The fragment may already have been removed before the delay ends; then nothing is
            // done.
            if (isAdded()) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where commit would throw.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }, getArguments().getInt("timeout"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProgressBar spinner = new ProgressBar(getActivity());
        spinner.setIndeterminate(true);
        // CENTER gravity centres the spinner once it sits in a FrameLayout such as the content
        // view.
        spinner.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return spinner;
    }
}
