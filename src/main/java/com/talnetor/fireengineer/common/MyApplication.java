/*
 * Records the main thread and a Handler on it when the application starts, and exposes the
 * application context. runUIThread runs a task at once on that thread, or posts it there from any
 * other thread.
 */
package com.talnetor.fireengineer.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

public class MyApplication extends Application {
    public static Thread mainThread;

    public static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();

        mainThread = Thread.currentThread();
        // Handler() binds to the looper of the thread running onCreate; before that, runUIThread
        // must not be called off the main thread while handler is still null.
        handler = new Handler();

        sContext = getApplicationContext();
    }

    private static Handler handler;

    public static void runUIThread(Runnable runnable) {
        if (Thread.currentThread() != mainThread) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
