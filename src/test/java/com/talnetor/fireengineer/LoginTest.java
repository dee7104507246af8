package com.talnetor.fireengineer;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnetor.fireengineer.common.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.talnetor.fireengineer.Screen.tap;
import static com.talnetor.fireengineer.Screen.view;
import static com.talnetor.fireengineer.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logging in by phone, and the preset account. */
public class LoginTest extends AppTestBase {
    private static final String PHONE = "13800138000";

    @Test
    public void logsInByPhoneWithImageAndSmsCodes() {
        launchWithBank();
        openLogin();
        EditText phone = view(R.id._phone);
        // A seven-digit number is refused on the device before any request.
        phone.setText("1380013");
        tap("获取验证码");
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());

        phone.setText(PHONE);
        tap("获取验证码");
        waitForImage();
        String first = StubServer.imageCode(PHONE);
        tap("换一张");
        // "换一张" makes the server issue a new code for the phone. The wait lasts until it differs
        // from the first.
        waitFor("a new image code", () -> StubServer.imageCode(PHONE) != null && !StubServer.imageCode(PHONE).equals(first));
        waitForImage();
        EditText input = view(R.id.dialog_verify_input);
        input.setText(StubServer.imageCode(PHONE));
        tap(view(R.id.dialog_verify_confirm));
        // The SMS code exists and the image dialog has closed only after the image code was
        // accepted.
        waitFor("the SMS code", () -> StubServer.smsCode(PHONE) != null && Screen.find("换一张") == null);
        TextView retry = view(R.id._retry);
        // After sending, the retry button counts down.
        waitFor("the countdown", () -> retry.getText().toString().startsWith("重新发送"));

        EditText captcha = view(R.id._captcha);
        captcha.setText(StubServer.smsCode(PHONE));
        tap(view(R.id._login));
        waitFor("the login", () -> Constants.IS_LOGIN && activity.findViewById(R.id._login) == null);
        assertEquals(1, count("SELECT COUNT(*) FROM t_user WHERE phone = ? AND login_status = 1 AND user_id = ?", PHONE, Constants.USER_ID));
        assertTrue(Screen.text().contains("高频数据"));
    }

    @Test
    public void refusesMissingOrWrongCodes() {
        launchWithBank();
        openLogin();
        EditText phone = view(R.id._phone);
        tap(view(R.id._login));
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        phone.setText(PHONE);
        tap("获取验证码");
        waitForImage();
        tap(view(R.id.dialog_verify_confirm));
        assertEquals("请输入校验码", ShadowToast.getTextOfLatestToast());
        EditText input = view(R.id.dialog_verify_input);
        input.setText("WRONG");
        String shown = StubServer.imageCode(PHONE);
        tap(view(R.id.dialog_verify_confirm));
        // A wrong image code sends no SMS and brings a new image code.
        waitFor("the wrong image code toast", () -> "验证码输入错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, StubServer.smsCode(PHONE));
        waitFor("a new image code", () -> !shown.equals(StubServer.imageCode(PHONE)));

        waitForImage();
        input.setText(StubServer.imageCode(PHONE));
        tap(view(R.id.dialog_verify_confirm));
        waitFor("the SMS code", () -> StubServer.smsCode(PHONE) != null && Screen.find("换一张") == null);
        tap(view(R.id._login));
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        EditText captcha = view(R.id._captcha);
        // Picks a code certain to differ from the one sent.
        captcha.setText(StubServer.smsCode(PHONE).equals("111111") ? "222222" : "111111");
        tap(view(R.id._login));
        assertEquals("请输入正确验证码", ShadowToast.getTextOfLatestToast());
        // Failed attempts leave no t_user row and no login.
        assertEquals(0, count("SELECT COUNT(*) FROM t_user"));
        assertTrue(!Constants.IS_LOGIN);
    }

    @Test
    public void theFixedCodeLogsInThePresetAccount() {
        launchWithBank();
        loginPreset();
        assertEquals(1, count("SELECT COUNT(*) FROM t_user WHERE phone = ? AND login_status = 1 AND user_id = ?", PRESET_PHONE, Constants.USER_ID));
    }

    private void waitForImage() {
        waitFor("the image code", () -> {
            // The image view is looked up only while the dialog is showing.
            View image = Screen.find("换一张") == null ? null : view(R.id.dialog_verify_image);
            return image != null && image.getVisibility() == View.VISIBLE;
        });
    }
}
