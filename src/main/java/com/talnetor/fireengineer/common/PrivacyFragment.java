/*
 * Shows the privacy page and closes through notifyFinish when the back view is tapped. When the
 * arguments set the version flag, the title is moved down by the status bar height.
 */
package com.talnetor.fireengineer.common;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import com.talnetor.fireengineer.R;

public class PrivacyFragment extends Fragment {

    private boolean aboveVersion23;
    private int statusBarHeight;

    @Override
    protected int getLayoutId() {
        return R.layout.privacy_fragment;
    }

    @Override
    protected void initArgs(Bundle bundle) {
        // Missing arguments default to no shift, so the title keeps the margin from its layout.
        aboveVersion23 = bundle.getBoolean(Constants.KEY_ABOVE_VERSION, false);
        statusBarHeight = bundle.getInt(Constants.KEY_STATUS_BAR_HEIGHT, 0);
    }

    @Override
    protected void initWidget(View root) {
        root.findViewById(R.id._back_view).setOnClickListener((view) -> {
            notifyFinish();
        });

        if (aboveVersion23) {
            View titleView = root.findViewById(R.id._title);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
            // Adds to, rather than replaces, the margin from the layout file.
            params.topMargin += statusBarHeight;
            titleView.setLayoutParams(params);
        }
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }
}
