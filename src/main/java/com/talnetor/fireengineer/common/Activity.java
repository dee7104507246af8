package com.talnetor.fireengineer.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base for screens: onCreate fixes the order window, arguments, layout, widgets, data. Subclasses
 * fill in the steps rather than override onCreate.
 */
public abstract class Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so window settings that must come before the content belong
        // in initWindow.
        initWindow();
        // Returning false from initArgs finishes the activity before any layout is set or
        // initWidget/initData run.
        if (!initArgs(savedInstanceState)) {
            finish();
            return;
        }
        setContentView(getLayoutId());
        initWidget();
        initData();
    }

    protected void initWindow() {
    }

    protected boolean initArgs(Bundle saveInstanceState) {
        return true;
    }

    protected abstract int getLayoutId();

    protected void initWidget() {
    }

    protected void initData() {
    }
}
