package com.evvovel.gatemate.AddGateMateSenario;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.evvovel.gatemate.controller.AddGateController;

/**
 * All fragments implementing steps belonging to Add-GateMate module
 * should extend this class
 */

public class BaseAddGateFragment extends Fragment {

    protected AddGateController controller;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Fails at attach time unless getActivity() returns an AddGateController, so subclasses can use
        // controller without checks.
        if (!(getActivity() instanceof AddGateController)) {
            throw new IllegalStateException("The target activity should implement AddGateController");
        }
        controller = (AddGateController) getActivity();
    }

    /**
     * No-op hook that AddGatePagerAdapter calls when this fragment's page is selected.
     */
    protected void onPageSelected() {

    }

}
