package com.talnetor.fireengineer;

import android.database.Cursor;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.LocalDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.StubServer;

import static com.talnetor.fireengineer.Screen.tap;
import static com.talnetor.fireengineer.Screen.waitFor;
import static com.talnetor.fireengineer.Screen.waitForText;

/** Each test starts the app as a phone's launcher would, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PRESET_PHONE = "10000000000";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshApp() throws Exception {
        // reset clears whatever the previous test left on the server.
        StubServer.start();
        StubServer.reset();
        // frames follow at once, as on a phone, so page animations take their 165 ms
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // The app keeps these in statics; a new install starts without them.
        Field database = LocalDatabase.class.getDeclaredField("self");
        database.setAccessible(true);
        database.set(null, null);
        Constants.IS_LOGIN = false;
        Constants.USER_ID = "";
    }

    @After
    public void closeApp() {
        // Lets pending UI work finish before Glide's singleton is torn down for the next test.
        Screen.settle(200);
        Glide.tearDown();
    }

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Screen.use(activity);
        Screen.settle(300);
    }

    /** First start: the bank's tips dialog, closed by the user, downloads the question bank. */
    protected void launchWithBank() {
        launch();
        // The bank check runs off the main thread, so this waits for the dialog instead of a fixed
        // time.
        waitFor("the bank's tips dialog", () -> Screen.find("确定") != null);
        tap("确定");
        waitForText("题库更新完成");
        tap("确定");
    }

    /** Logs in the preset account through the login page's fixed code. */
    protected void loginPreset() {
        openLogin();
        EditText captcha = Screen.view(R.id._captcha);
        captcha.setText("21847351");
        tap(Screen.view(R.id._login));
        // Closed means logged in, the "去登陆" prompt gone and the login button no longer in the
        // activity.
        waitFor("the login page to close", () -> Constants.IS_LOGIN && Screen.find("去登陆") == null
                && activity.findViewById(R.id._login) == null);
    }

    /** The avatar, logged out, offers the login page. */
    protected void openLogin() {
        tap(Screen.view(R.id._avatar));
        tap("去登陆");
        Screen.settle(400);
    }

    /** The avatar, logged in, opens the user page. */
    protected void openUserPage() {
        tap(Screen.view(R.id._avatar));
        waitForText("关于版本");
    }

    /** The app closed and started again, its statics as a new process has them. */
    protected void restart() {
        // Destroying the activity keeps LocalDatabase's instance, so the bank and t_user survive
        // as they would on disk.
        controller.pause().stop().destroy();
        Constants.IS_LOGIN = false;
        Constants.USER_ID = "";
        launch();
    }

    protected void back() {
        activity.onBackPressed();
        Screen.settle(500);
    }

    /**
     * Reads the first column of the first row, so it also serves non-COUNT queries. It returns -1
     * when there is no row.
     */
    protected static int count(String sql, String... args) {
        Cursor cursor = LocalDatabase.getInstance().getReadableDatabase().rawQuery(sql, args);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return count;
    }

    protected static String string(String sql, String... args) {
        Cursor cursor = LocalDatabase.getInstance().getReadableDatabase().rawQuery(sql, args);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }
}
