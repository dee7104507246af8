/*
 * Shows a one-button message dialog built from the dialog_tips layout. show opens it once, setting
 * its window to 72% of the given width with a custom background and no dimming, and the OK button
 * hides it and runs the optional hide callback. isShowing keeps repeated show calls from reopening
 * it and makes OK do nothing unless it was shown.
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

public class TipsDialog {
    private AlertDialog dialog;
    private final TextView titleView;
    private boolean isShowing;
    private int windowWidth;

    private TipsDialog.OnHideCallback hideCallback;

    public TipsDialog(ViewGroup root, String title, int windowWidth) {
        this.windowWidth = windowWidth;
        View dialogContainer = LayoutInflater.from(root.getContext()).inflate(R.layout.dialog_tips, root, false);
        dialog = new AlertDialog.Builder(root.getContext())
                .setView(dialogContainer)
                .create();
        // Back presses and outside touches do not close it; only the OK button does.
        dialog.setCancelable(false);
        titleView = dialogContainer.findViewById(R.id._dialog_title);
        titleView.setText(title);
        dialogContainer.findViewById(R.id._dialog_ok)
                .setOnClickListener(v -> {
                    if (isShowing) {
                        // Hidden rather than dismissed, so the same dialog can be shown again.
                        dialog.hide();
                        // cleared before the callback, which may show this dialog again
                        isShowing = false;
                        if (hideCallback != null) hideCallback.onHide();
                    }
                });
    }

    public void show() {
        if (!isShowing) {
            dialog.show();
            Window window = dialog.getWindow();
            if (window == null) return;
            WindowManager.LayoutParams l = window.getAttributes();
            // For example a windowWidth of 1080 gives a dialog 777 pixels wide.
            l.width = (int) (windowWidth * 0.72f);
            window.setAttributes(l);
            window.setBackgroundDrawableResource(R.drawable.dialog_tips_background);
            window.setDimAmount(0f);
        }
        // Set even when already showing, so repeated calls change nothing.
        isShowing = true;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public interface OnHideCallback {
        void onHide();
    }

    public void setHideCallback(OnHideCallback hideCallback) {
        this.hideCallback = hideCallback;
    }
}
