/*
 * Wraps a non-cancelable AlertDialog built from the dialog_loading layout, with a tips text that
 * setTips changes. The hidden flag makes show and dismiss do nothing when the dialog is already in
 * that state.
 */
package com.talnetor.fireengineer.common;

import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talnetor.fireengineer.R;

public class LoadingDialog {
    private AlertDialog dialog;
    private int windowWidth;
    private boolean hidden = true;
    private TextView tipsView;

    public LoadingDialog(ViewGroup root, int windowWidth) {
        this.windowWidth = windowWidth;

        View view = LayoutInflater.from(root.getContext()).inflate(R.layout.dialog_loading, root, false);

        tipsView = view.findViewById(R.id._loading_tips);

        dialog = new AlertDialog.Builder(root.getContext())
                .setView(view)
                .create();
        dialog.setCancelable(false);
    }

    public void show() {
        if (hidden) {
            dialog.show();

            Window window = dialog.getWindow();
            // With no window the method returns before hidden is cleared.
            if (window == null) {
                return;
            }

            // Size follows windowWidth: 1080 gives a base of 298, so the dialog is 342 wide and
            // 372 high, set on the window after show().
            int width = (int) (windowWidth * 0.276f);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int) (width * 1.150f);
            layoutParams.height = (int) (width * 1.250f);
            window.setAttributes(layoutParams);

            window.setBackgroundDrawableResource(R.drawable.loading_dialog_background);
            window.setDimAmount(0f);
        }

        hidden = false;
    }

    public void setTips(String tips) {
        tipsView.setText(tips);
    }

    public void dismiss() {
        if(hidden) {
            return;
        }

        dialog.dismiss();
        hidden = true;
    }
}
