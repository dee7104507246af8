package com.talnetor.fireengineer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Starts the app in its host as a phone's launcher would (Robolectric builds MainActivity, the
 * main looper runs until start-up settles) against the stand-in server, and prints the screen.
 * Not a test: `mvn -q test-compile exec:exec@start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Runs the class through JUnitCore outside the test runner. The exit code is 1 if start()
     * fails.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.use(activity);
        // Three seconds of main looper so the start-up checks and their dialogs have settled
        // before printing.
        Screen.settle(3000);
        print("started", Screen.text());
        // The dialog appears only when there is no local bank yet.
        if (Screen.find("确定") != null) {
            // the question bank's dialog: closing it, as a user would, downloads the bank
            Screen.tap("确定");
            Screen.waitForText("题库更新完成");
            print("after closing the dialog", Screen.text());
            Screen.tap("确定");
            print("home page", Screen.text());
        }
    }

    private static void print(String title, String text) {
        System.out.println("=== screen: " + title + " ===\n" + text);
    }
}
