/*
 * Wraps an AlertDialog built from a two-button layout that asks the user to confirm or cancel. The
 * constructor inflates the layout, sets the texts, optional bold buttons and divider colors, and
 * wires both buttons to the single OnClickListener given later through setOnClickListener. A
 * button click never closes the dialog by itself, so the listener decides when to call dismiss.
 * show() and dismiss() track isShowing so that repeated calls are ignored, and show() applies the
 * width and background to the window each time it opens.
 */
package com.talnetor.fireengineer.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talnetor.fireengineer.R;

public class DSelectionDialog {

    /**
     * Both flags live in the top two bits of the int, which leaves the lower bits free for other
     * options passed in the same value; FILTER keeps only these two bits before the switch.
     */
    public static final int FLAG_NEGATIVE_BOLD = 0x80000000;
    public static final int FLAG_POSITIVE_BOLD = 0x40000000;

    private static final int FILTER = FLAG_POSITIVE_BOLD | FLAG_NEGATIVE_BOLD;

    private boolean isShowing;
    private AlertDialog dialog;
    private TextView titleView;
    private boolean whiteBackground;

    private OnClickListener onClickListener;

    private int dialogWidth;

    public DSelectionDialog(Context context, ViewGroup parent, int screenWidth, String title, String positive, String negative, int flag) {
        this(context, parent, screenWidth, title, positive, negative, flag, false);
    }

    public DSelectionDialog(Context context, ViewGroup parent, int screenWidth, String title, String positive, String negative, int flag, boolean whiteBackground) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_double_selection, parent, false);
        dialog = new AlertDialog.
                Builder(context).
                setView(layout).
                create();

        // The width is fixed at construction to 72% of the given screen width, truncated: a 1080
        // px screen gives 777 px.
        dialogWidth = (int) (screenWidth * 0.72f);

        this.whiteBackground = whiteBackground;

        // The back key and taps outside cannot close the dialog, so only the button callbacks can.
        dialog.setCancelable(false);

        titleView = layout.findViewById(R.id._dialog_content);
        TextView negativeV = layout.findViewById(R.id._dialog_negative);
        TextView positiveV = layout.findViewById(R.id._dialog_positive);

        // A flag of 0xC0000000 makes both buttons bold; a value with neither top bit set leaves
        // the default typeface.
        switch (flag & FILTER) {
            case FLAG_POSITIVE_BOLD:
                positiveV.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case FLAG_NEGATIVE_BOLD:
                negativeV.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            case FLAG_NEGATIVE_BOLD | FLAG_POSITIVE_BOLD:
                positiveV.setTypeface(Typeface.DEFAULT_BOLD);
                negativeV.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            default:
                break;
        }

        titleView.setText(title);
        negativeV.setText(negative);
        positiveV.setText(positive);

        if (whiteBackground) {
            int color = ContextCompat.getColor(context, R.color.dialogDividingLineWhiteColor);
            layout.findViewById(R.id._dialog_horizontal_line).setBackgroundColor(color);
            layout.findViewById(R.id._dialog_vertical_line).setBackgroundColor(color);
        }

        negativeV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has no listener while the callback runs and gets the same listener
                // back afterwards, also when the callback dismisses the dialog; if the callback
                // throws, the listener is not restored.
                v.setOnClickListener(null);
                if (onClickListener != null) {
                    onClickListener.onNegativeClick(DSelectionDialog.this);
                }
                v.setOnClickListener(this);
            }
        });


        positiveV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                if (onClickListener != null) {
                    onClickListener.onPositiveClick(DSelectionDialog.this);
                }
                v.setOnClickListener(this);
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setOnClickListener(OnClickListener click) {
        this.onClickListener = click;
    }


    /**
     * Returns early while already showing. The width, background and zero dim are applied after
     * dialog.show(); if the window is null, isShowing stays false, so the next show() calls
     * dialog.show() again.
     */
    public void show() {
        if (isShowing) {
            return;
        }

        dialog.show();

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = dialogWidth;
        window.setAttributes(params);

        // The background drawable is chosen by the same whiteBackground flag that picked the
        // divider colors in the constructor.
        int background = whiteBackground ? R.drawable.dialog_verify_background : R.drawable.dialog_tips_background;
        window.setBackgroundDrawableResource(background);
        window.setDimAmount(0f);

        isShowing = true;
    }

    public void dismiss() {
        if (!isShowing) {
            return;
        }
        dialog.dismiss();
        isShowing = false;
    }

    public interface OnClickListener {
        void onPositiveClick(DSelectionDialog dialog);

        void onNegativeClick(DSelectionDialog dialog);
    }

    /**
     * Subclasses only implement onPositiveClick, because the negative button already closes the
     * dialog.
     */
    public static abstract class SimpleClickListener implements OnClickListener {
        @Override
        public void onNegativeClick(DSelectionDialog dialog) {
            dialog.dismiss();
        }
    }

}
