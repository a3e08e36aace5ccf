package com.ss.union.core.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/** A support Fragment that knows whether it is in front, has its view, and is still attached. */
public class BaseFragment extends Fragment {

    private boolean active;
    private boolean viewValid;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewValid = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        viewValid = false;
        super.onDestroyView();
    }

    /** Between onResume and onPause. */
    public boolean isActive() {
        return active;
    }

    /** Its view is made and not yet destroyed. */
    public boolean isViewValid() {
        return viewValid && getView() != null;
    }

    /** Added to an activity that is not finishing. */
    public boolean isAlive() {
        return isAdded() && !isDetached() && getActivity() != null && !getActivity().isFinishing();
    }
}
