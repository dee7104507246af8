/*
 * Static helpers shared across the app: two server checks that run on the ThreadTaskManager worker
 * and report through CheckVipCallback, a mapper from page codes to new Fragment instances, a
 * reader of the logged-in user from the local SQLite database, an error reporter, and builders
 * that OR animator and status bar flags into an option word. vipStatus depends on
 * Constants.IS_LOGIN and USER_ID, which queryUserInfo sets, so it does nothing until IS_LOGIN is
 * true.
 */
package com.talnetor.fireengineer.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talnetor.fireengineer.view.AboutFragment;
import com.talnetor.fireengineer.view.EditFeedbackFragment;
import com.talnetor.fireengineer.view.EditInformationFragment;
import com.talnetor.fireengineer.view.FeedbackFragment;
import com.talnetor.fireengineer.view.LoginFragment;
import com.talnetor.fireengineer.view.PaymentFragment;
import com.talnetor.fireengineer.view.SecondLevelFragment;
import com.talnetor.fireengineer.view.UserFragment;
import com.talnetor.fireengineer.view.testing.TestingFragment;

import java.text.SimpleDateFormat;

public class FunctionSet {

    /**
     * Does nothing, and never calls back, when not logged in. The user id is captured on the
     * calling thread before the task runs. Every result reaches the callback on the UI thread. It
     * is null for an empty response, unparsable JSON, a missing newDate or usermember, or a date
     * that fails to parse; otherwise it says whether the server's current time is earlier than the
     * membership end.
     */
    public static void vipStatus(CheckVipCallback callback) {
        if (!Constants.IS_LOGIN) {
            return;
        }
        String userId = Constants.USER_ID;
        Runnable runnable = () -> {
            String json = "{\"userId\":\"" + userId + "\"}";
            String httpResult = HttpUtil.getInstance().getJson(json, "android/103");
            if (TextUtils.isEmpty(httpResult)) {
                MyApplication.runUIThread(() -> callback.onResponse(null));
            } else {
                Gson gson = new Gson();
                Model.UserInfo userInfo;
                try {
                    userInfo = gson.fromJson(httpResult, Model.UserInfo.class);
                } catch (JsonParseException e) {
                    userInfo = null;
                }
                if (userInfo != null && !TextUtils.isEmpty(userInfo.newDate) && userInfo.usermember != null) {
                    Model.UserInfoMember usermember = userInfo.usermember;
                    // Both timestamps must match this pattern; a null or malformed member_date
                    // throws and lands in the catch below, giving null. A newDate one second
                    // before member_date gives true, and equal times give false.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        long time1 = format.parse(userInfo.newDate).getTime();
                        long time2 = format.parse(usermember.member_date).getTime();
                        boolean vipStatus = time1 < time2;

                        MyApplication.runUIThread(() -> callback.onResponse(vipStatus));
                    } catch (Exception e) {
                        MyApplication.runUIThread(() -> callback.onResponse(null));
                    }
                } else {
                    MyApplication.runUIThread(() -> callback.onResponse(null));
                }
            }
        };
        ThreadTaskManager.getInstance().execute(runnable);
    }

    public static void visibleAboutVip(CheckVipCallback callback) {
        // the callback is invoked on the worker thread
        Runnable runnable = () -> {
            // VERSION_CODE (1) is sent quoted as the versionName value.
            String json = "{\"versionName\":\"" + Constants.VERSION_CODE + "\"}";
            String httpResult = HttpUtil.getInstance().getJson(json, "android/s100");
            if (TextUtils.isEmpty(httpResult)) {
                callback.onResponse(false);
            } else {
                Model.AboutVIP aboutVip;
                try {
                    aboutVip = new Gson().fromJson(httpResult, Model.AboutVIP.class);
                } catch (JsonParseException e) {
                    aboutVip = null;
                }
                // Only inspectStatus == 0 yields true; empty responses, parse failures and a
                // missing userBean all yield false, never null.
                if (aboutVip == null || aboutVip.userBean == null) {
                    callback.onResponse(false);
                } else {
                    boolean result = aboutVip.userBean.inspectStatus == 0;
                    callback.onResponse(result);
                }
            }
        };
        ThreadTaskManager.getInstance().execute(runnable);
    }

    public static Fragment newFragment(int page) {
        Fragment fragment = null;
        // Masking drops the low byte, so 0x1005 becomes 0x1000 and maps to SecondLevelFragment. A
        // value with two page bits set, such as 0x1100, matches no case and returns null, as does
        // any unknown code.
        switch (page & Fragment.OPEN_PAGE_MASK) {
            case Fragment.OPEN_WRONG_TEST:
            case Fragment.OPEN_FAVORITES_TEST:
                fragment = new TestingFragment();
                break;
            case Fragment.OPEN_CHAPTER:
            case Fragment.OPEN_RANDOM:
            case Fragment.OPEN_ZHENTI:
            case Fragment.OPEN_HIGH_FREQUENCY:
                fragment = new SecondLevelFragment();
                break;
            case Fragment.OPEN_LOGIN_PAGE:
                fragment = new LoginFragment();
                break;
            case Fragment.OPEN_USER_PAGE:
                fragment = new UserFragment();
                break;
            case Fragment.OPEN_ABOUT_PAGE:
                fragment = new AboutFragment();
                break;
            case Fragment.OPEN_EDIT_INFORMATION:
                fragment = new EditInformationFragment();
                break;
            case Fragment.OPEN_FEEDBACK:
                fragment = new FeedbackFragment();
                break;
            case Fragment.OPEN_EDIT_FEEDBACK:
                fragment = new EditFeedbackFragment();
                break;
            case Fragment.OPEN_PAYMENT:
                fragment = new PaymentFragment();
                break;
        }
        return fragment;
    }

    public static Model.User queryUserInfo() {
        SQLiteDatabase db = LocalDatabase.getInstance().getReadableDatabase();
        String sql = String.format("SELECT * FROM %s WHERE login_status = 1;", Constants.TABLE_USER);
        // Only the first row with login_status = 1 is read; if there is none, IS_LOGIN is cleared
        // but USER_ID keeps its old value.
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            Constants.IS_LOGIN = false;
            cursor.close();
            return null;
        }

        Model.User user = new Model.User();
        user.userId = cursor.getString(cursor.getColumnIndex("user_id"));
        user.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
        user.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
        user.phone = cursor.getString(cursor.getColumnIndex("phone"));
        user.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        user.answerCount = cursor.getInt(cursor.getColumnIndex("answer_count"));
        user.answerCorrectCount = cursor.getInt(cursor.getColumnIndex("answer_correct_count"));
        user.simulationCount = cursor.getInt(cursor.getColumnIndex("simulation_count"));
        user.simulationCorrectCount = cursor.getInt(cursor.getColumnIndex("simulation_correct_count"));
        cursor.close();

        // Reading the user also updates the shared login state.
        Constants.USER_ID = user.userId;
        Constants.IS_LOGIN = true;
        return user;
    }

    public static void reportError(String error) {
        Runnable runnable = () -> {
            try {
                // Gson quotes and escapes the message so it forms a valid JSON string, and a null
                // message becomes null; the other fields are fixed values. Any failure while
                // sending is swallowed, and the response is never read.
                String json = "{\"userId\":\"74603\", \"content\":" + new Gson().toJson(error) + ", \"bugId\":0, \"titleId\":\"0\"}";
                HttpUtil.getInstance().getJson(json, "android/109");
            } catch (Exception e) {
            }
        };
        ThreadTaskManager.getInstance().execute(runnable);
    }

    /**
     * Each builder ORs an animator flag from StackLayout and status bar flags into options,
     * without clearing bits that are already set. makeSlideAnimatorVisibleReverse adds
     * BACKGROUND_REVERSE and LIGHT_BACKGROUND (0x8 | 0x2) instead of the transparent flag.
     */
    public static int makeScaleAnimatorTransparent(int options) {
        return options | StackLayout.FLAG_SCALE_ANIMATOR | Constants.FLAG_STATUS_BAR_TRANSPARENT_BACKGROUND;
    }

    public static int makeTranslationAnimatorTransparent(int options) {
        return options | StackLayout.FLAG_TRANSLATION_ANIMATOR | Constants.FLAG_STATUS_BAR_TRANSPARENT_BACKGROUND;
    }

    public static int makeSlideAnimatorTransparent(int options) {
        return options | StackLayout.FLAG_SLIDE_ANIMATOR | Constants.FLAG_STATUS_BAR_TRANSPARENT_BACKGROUND;
    }

    public static int makeSlideAnimatorVisibleReverse(int options) {
        return options | StackLayout.FLAG_SLIDE_ANIMATOR | Constants.FLAG_STATUS_BAR_BACKGROUND_REVERSE
                | Constants.FLAG_STATUS_BAR_LIGHT_BACKGROUND;
    }

    /**
     * Receives true, false or null; only vipStatus sends null, and it means the status could not
     * be determined.
     */
    public interface CheckVipCallback {
        void onResponse(Boolean vipStatus);
    }

}
