package com.talnetor.fireengineer;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.HttpUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.talnetor.fireengineer.Screen.tap;
import static com.talnetor.fireengineer.Screen.view;
import static com.talnetor.fireengineer.Screen.waitFor;
import static com.talnetor.fireengineer.Screen.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A logged-in start, the account pages, feedback, about and updates. */
public class AccountTest extends AppTestBase {

    @Test
    public void aLoggedInStartRestoresTheUserAndChecksForUpdates() {
        launchWithBank();
        loginPreset();
        String userId = Constants.USER_ID;
        // true marks the update as forced, so start-up shows "需要更新" rather than the switch dialog.
        StubServer.setAppVersion("1.0.1", true);
        // A restart keeps the database, so the login is read back from t_user.
        restart();
        // a forced update: closing the dialog downloads the APK, whose signature check refuses it
        waitForText("需要更新");
        assertTrue(Constants.IS_LOGIN);
        assertEquals(userId, Constants.USER_ID);
        tap("确定");
        waitForText("下载完成");
        tap("确定");
        waitForText("下载失败了");
        // The refused APK starts no install activity.
        assertEquals(null, shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap("确定");
        // A granted storage permission for request code 1 brings the forced notice back.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitForText("需要更新");
    }

    @Test
    public void aSessionReplacedElsewhereLogsOutWhenAPageOpens() {
        launchWithBank();
        loginPreset();
        restart();
        waitFor("the user restored", () -> Constants.IS_LOGIN);
        // the same account logs in on another phone
        HttpUtil.getInstance().getJson("{\"mobile\":\"" + PRESET_PHONE + "\", \"BeInviteCode\":\"\"}", "android/102");
        tap("章节练习");
        waitForText("您的账号已在其他地方登陆");
        assertFalse(Constants.IS_LOGIN);
        assertEquals(0, count("SELECT COUNT(*) FROM t_user WHERE login_status = 1"));
        tap("确定");
        waitFor("the home page", () -> Screen.text().contains("随机练习"));
    }

    @Test
    public void editsTheNicknameAndSignsOut() {
        launchWithBank();
        loginPreset();
        openUserPage();
        tap("编辑资料");
        EditText nickname = view(R.id._nickname_content);
        String old = nickname.getText().toString();
        // Both the empty name and this 17-character one are refused with the same message, and the
        // field returns to the old name.
        for (String refused : new String[]{"", "一二三四五六七八九十一二三四五六七"}) {
            typeNickname(nickname, refused);
            waitForText("昵称不能为空！");
            assertEquals(old, nickname.getText().toString());
            tap("确定");
        }
        typeNickname(nickname, "消防新人");
        waitForText("修改成功");
        assertEquals("消防新人", string("SELECT nickname FROM t_user WHERE user_id = ?", Constants.USER_ID));
        tap("确定");
        // With the server down, a nickname change ends in the network toast and leaves no loading
        // dialog.
        StubServer.stop();
        typeNickname(nickname, "消防老兵");
        waitFor("the network tip", () -> "请您检查网络_(:_」∠)_".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("a loading dialog", loadingShown());
        StubServer.start();

        tap("退出登录");
        tap("继续");
        waitForText("您已成功退出");
        tap("确定");
        waitFor("the home page", () -> Screen.text().contains("随机练习"));
        assertFalse(Constants.IS_LOGIN);
        assertEquals(0, count("SELECT COUNT(*) FROM t_user WHERE login_status = 1"));
    }

    @Test
    public void sendsFeedbackAndTheListReloads() {
        launchWithBank();
        loginPreset();
        openUserPage();
        tap("帮助与反馈");
        waitForText("写反馈");
        tap("写反馈");
        tap("提交");
        waitForText("内容不能为空");
        tap("确定");
        EditText content = view(R.id._feedback_content);
        content.setText("第三题的解析有错别字");
        tap("提交");
        waitForText("感谢您的反馈");
        tap("确定");
        waitFor("the reloaded list", () -> Screen.text().contains("第三题的解析有错别字") && Screen.text().contains("待回复"));
    }

    @Test
    public void aboutShowsVersionsAndInstallsAnUpdate() {
        launchWithBank();
        loginPreset();
        openUserPage();
        tap("关于版本");
        waitForText("v1.0.0");
        assertTrue(Screen.text().contains("20261201"));
        tap("检查更新");
        waitForText("您已是最新版本！");
        tap("确定");
        // false makes the update optional, so the switch dialog with "现在更新" appears.
        StubServer.setAppVersion("1.0.1", false);
        tap("检查更新");
        waitForText("现在更新");
        tap("现在更新");
        waitForText("已下载完成");
        tap("确定");
        assertFalse("a loading dialog", loadingShown());
        Intent install = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the APK through the app's FileProvider authority.
        assertEquals("com.talnetor.fireengineer.fileProvider", install.getData().getAuthority());
        // a forced update whose download fails: closing the notice starts no new download
        StubServer.setAppVersion("1.0.2", true);
        tap("检查更新");
        waitForText("需要更新");
        StubServer.stop();
        tap("确定");
        waitForText("下载失败");
        tap("确定");
        // Leaves time for a new download to start, should closing the notice start one.
        Screen.settle(500);
        StubServer.start();
        assertFalse(Screen.text().contains("下载失败"));
        assertFalse("a loading dialog", loadingShown());
    }

    /**
     * Only a dialog on show that holds _loading_tips counts as the loading dialog.
     */
    private static boolean loadingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id._loading_tips) != null) return true;
        return false;
    }

    /** Typed with no keyboard opened: the page compares with the name it showed. */
    private void typeNickname(EditText nickname, String text) {
        nickname.setText(text);
        nickname.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Gives the page time to handle the action and show its reply before the caller checks.
        Screen.settle(400);
    }
}
