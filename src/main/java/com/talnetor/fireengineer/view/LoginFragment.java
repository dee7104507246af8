package com.talnetor.fireengineer.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.FunctionSet;
import com.talnetor.fireengineer.common.HttpUtil;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.Model;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.PrivacyFragment;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.common.Under;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class LoginFragment extends Fragment {
    private HttpUtil http;
    private Gson gson;
    private TextView getCaptchaView,retryView,loginView;
    private EditText phoneView;
    private View.OnClickListener getCaptchaClick;
    private ProgressBar captchaProgress,loginProgress,imageLoadingProgressBar;
    private Type type;
    private String phoneNumber,captcha;
    private boolean dialogHide = true, loadingVerifyCode = false;
    private AlertDialog verifyDialog;
    private ImageView verifyImage;
    private int windowWidth,statusBarHeight;
    private boolean aboveVersion23;
    private ThreadTaskManager threadTaskManager;


    @Override
    protected void initArgs(Bundle bundle) {
        http = HttpUtil.getInstance();
        gson = new Gson();
        type = new TypeToken<Map<String,String>>(){}.getType();
        threadTaskManager = ThreadTaskManager.getInstance();
        windowWidth = bundle.getInt(Constants.KEY_WINDOW_WIDTH,-1);
        aboveVersion23 = bundle.getBoolean(Constants.KEY_ABOVE_VERSION,false);
        statusBarHeight = bundle.getInt(Constants.KEY_STATUS_BAR_HEIGHT,0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_fragment;
    }

    @Override
    protected void initWidget(View root) {
        phoneView = root.findViewById(R.id._phone);
        getCaptchaView = root.findViewById(R.id._get_captcha);
        retryView = root.findViewById(R.id._retry);
        captchaProgress = root.findViewById(R.id._captcha_progress);
        loginView = root.findViewById(R.id._login);
        loginProgress = root.findViewById(R.id._login_progress);
        TextView agreeView = root.findViewById(R.id._agree);
        View returnTextView = root.findViewById(R.id._return_text);
        final EditText captchaView = root.findViewById(R.id._captcha);
        if(aboveVersion23){
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) returnTextView.getLayoutParams();
            lp.topMargin += statusBarHeight;
            returnTextView.setLayoutParams(lp);
        }
        // 1. return
        root.findViewById(R.id._return_view).setOnClickListener(v -> notifyFinish());
        //2. 获取验证码
        View.OnClickListener getCaptchaClick = v -> {
            String phoneNumber = phoneView.getText().toString().trim();
            if(TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 11){
                toast("请输入正确手机号");
                phoneView.requestFocus();
                phoneView.selectAll();
                return;
            }
            getCaptchaView.setOnClickListener(null);
            getCaptchaView.setTextColor(Color.TRANSPARENT);
            captchaProgress.setVisibility(View.VISIBLE);
            displayVerifyCode(phoneNumber);

        };
        this.getCaptchaClick = getCaptchaClick;
        getCaptchaView.setOnClickListener(getCaptchaClick);
        //3. 登录
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneStr = phoneView.getText().toString().trim();
                String captchaStr = captchaView.getText().toString().trim();
                // fixed code that logs in with a preset account
                if(!TextUtils.isEmpty(captchaStr) && captchaStr.equals("21847351")){
                    loginProgress.setVisibility(View.VISIBLE);
                    loginView.setText("");
                    loginView.setOnClickListener(null);
                    login(this,"10000000000","");
                    return;
                }
                if(TextUtils.isEmpty(phoneStr) || phoneStr.length() != 11){
                    toast(TextUtils.isEmpty(phoneStr)?"请输入手机号":"请输入正确手机号");
                    return;
                }
                if(TextUtils.isEmpty(captchaStr)){
                    toast("请输入验证码");
                    return;
                }
                if(captcha == null){
                    toast("请先获取验证码");
                    return;
                }
                if(!captcha.equals(captchaStr)){
                    toast("请输入正确验证码");
                    return;
                }
                loginProgress.setVisibility(View.VISIBLE);
                loginView.setText("");
                loginView.setOnClickListener(null);
                login(this,phoneNumber,captchaStr);
            }
        });
        //4. 阅读隐私政策，服务协议
        String content = getResources().getString(R.string.readPrivacyPolicy);
        SpannableString spannableString = new SpannableString(content);
        ClickableSpan subscriptSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                closeSoftInput();
                notifyOpen(new PrivacyFragment(), FunctionSet.makeSlideAnimatorTransparent(Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND),getArguments());
            }
        };
        spannableString.setSpan(subscriptSpan, spannableString.length()-5, spannableString.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(root.getContext(),R.color.dialogButtonColor));
        spannableString.setSpan(foregroundColorSpan,spannableString.length()-5, spannableString.length()-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        agreeView.setText(spannableString);
        agreeView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected boolean onBackPressed() {
        getCaptchaView.setVisibility(View.VISIBLE);
        captchaProgress.setVisibility(View.GONE);
        getCaptchaView.setTextColor(Color.WHITE);
        retryView.setVisibility(View.GONE);
        retryView.setText("");
        dialogHide = true;
        loadingVerifyCode = false;
        phoneNumber = null;
        captcha = null;
        closeSoftInput();
        return false;
    }

    private void displayVerifyCode(final String phone){
        if(loadingVerifyCode){
            return;
        }
        if(verifyDialog == null){
            View verifyView = getLayoutInflater().inflate(R.layout.dialog_verify_code,(ViewGroup) mRoot,false);
            final EditText input = verifyView.findViewById(R.id.dialog_verify_input);
            verifyImage = verifyView.findViewById(R.id.dialog_verify_image);
            imageLoadingProgressBar = verifyView.findViewById(R.id.dialog_image_loading);
            verifyView.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
                if(!dialogHide){
                    verifyDialog.hide();
                }
                dialogHide = true;
                loadingVerifyCode = false;
                getCaptchaView.setOnClickListener(getCaptchaClick);
                getCaptchaView.setTextColor(Color.WHITE);
                captchaProgress.setVisibility(View.GONE);
                input.setText("");
            });
            verifyView.findViewById(R.id.dialog_verify_confirm).setOnClickListener(v -> {
                String code = input.getText().toString();
                if(TextUtils.isEmpty(code)){
                    if(TextUtils.isEmpty(code)){
                        toast("请输入校验码");
                    }else {
                        toast("请等待校验码加载完成后再输入……");
                    }
                    return;
                }
                requestCaptcha(phoneView.getText().toString().trim(),code);
                input.setText("");
            });
            verifyView.findViewById(R.id.dialog_next_verify).setOnClickListener(v -> {
                displayVerifyCode(phoneView.getText().toString().trim());
                input.setText("");
            });
            verifyDialog = new AlertDialog.Builder(mRoot.getContext()).setView(verifyView).create();
            verifyDialog.setCancelable(false);
        }
        if(dialogHide){
            verifyDialog.show();
            Window window = verifyDialog.getWindow();
            if(window != null){
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = (int) (0.72f * windowWidth);
                window.setAttributes(lp);
                window.setBackgroundDrawableResource(R.drawable.dialog_verify_background);
            }
        }
        dialogHide = false;
        imageLoadingProgressBar.setVisibility(View.VISIBLE);
        verifyImage.setVisibility(View.INVISIBLE);
        Runnable task = () -> {
            String url = "{ \"mobile\": \""+phone+"\" }";
            url = http.getJson(url,"android/100_1");
            if(TextUtils.isEmpty(url)){
                loadingVerifyCode = false;
                toast("获取验证码失败了_(:_」∠)_");
                return;
            }
            Map<String,String> map = gson.fromJson(url,type);
            url = map.get("url");
            if(TextUtils.isEmpty(url)){
                loadingVerifyCode = false;
                return;
            }
            HttpURLConnection connection = null;
            try{
                URL imageUrl = new URL(url);
                connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.connect();
                final Drawable imageDrawable = Drawable.createFromStream(connection.getInputStream(),"verify");
                if(!loadingVerifyCode){
                    return;
                }
                MyApplication.runUIThread(() -> {
                    verifyImage.setVisibility(View.VISIBLE);
                    imageLoadingProgressBar.setVisibility(View.GONE);
                    verifyImage.setImageDrawable(imageDrawable);
                    loadingVerifyCode = false;
                });
            }catch (Exception e){
                loadingVerifyCode = false;
                toast("加载失败，请检查网络");
            }finally {
                if(connection != null) connection.disconnect();
            }
        };
        loadingVerifyCode = true;
        threadTaskManager.execute(task);
    }

    private void requestCaptcha(final String phone, final String inputCode){
        Runnable task = () -> {
            try{
                String result;
                String requestBody = "{ \"mobile\":\""+phone+"\" }";
                result = http.getJson(requestBody,"android/100");
                if(TextUtils.isEmpty(result)){
                    throw new IllegalArgumentException();
                }
                Map<String,String> map = gson.fromJson(result,type);
                String date = map.get("date");
                if(date == null){
                    throw new IllegalArgumentException();
                }
                result = sha256Hex(date);
                if(TextUtils.isEmpty(result)){
                    throw new IllegalArgumentException();
                }
                Under under = Under.getInstance();
                String time = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime());
                String[] keys = new String[3];
                keys[0] = result;
                under.copyChar(phone,keys);
                result = keys[0];//为phone加密过的校验码
                keys[0] = phone;
                keys[1] = time;
                keys[2] = result;
                under.overwrite(keys);
                Map<String,String> params = new HashMap<>();
                params.put("mobile",phone);
                params.put("inputRandomCode",inputCode);
                params.put("rsaKey",keys[2]);
                result = http.syncRequest(params,"android/101");
                Map<String,String> checkMap = gson.fromJson(result,type);
                String testingStatus = checkMap.get("testingStatus");
                String keyStatus = checkMap.get("keyStatus");
                if(TextUtils.isEmpty(testingStatus) || testingStatus.equals("1")){
                    toast("验证码输入错误");
                    MyApplication.runUIThread(() -> displayVerifyCode(phone));
                    return;
                }
                if(TextUtils.isEmpty(keyStatus) || keyStatus.equals("1")){
                    toast("未知错误");
                    MyApplication.runUIThread(() -> displayVerifyCode(phone));
                    return;
                }
                captcha = checkMap.get("authCode");
                phoneNumber = phone;
                MyApplication.runUIThread(() -> {
                    captchaProgress.setVisibility(View.GONE);
                    getCaptchaView.setVisibility(View.GONE);
                    startCountdown();
                    if(!dialogHide){
                        verifyDialog.hide();
                    }
                    dialogHide = true;
                });
            }catch (Exception e){
                toast("获取验证码失败了_(:_」∠)_");
            }
        };
        threadTaskManager.execute(task);
    }

    private String sha256Hex(String text){
        String sequenceNumber = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder idBuilder = new StringBuilder();
            for(byte temp : digest.digest()) {
                idBuilder.append(String.format("%02X", temp));
            }
            sequenceNumber = idBuilder.toString();
        }catch (Exception e){

        }
        return sequenceNumber;
    }

    private void startCountdown(){
        synchronized (MyApplication.class){
            retryView.setOnClickListener(null);
            Runnable task = () -> {
                for (int i = 60; i >= 0; i--){
                    int time = i;
                    MyApplication.runUIThread(() -> {
                        String text = String.format("重新发送(%ss)",time);
                        retryView.setText(text);
                    });
                    SystemClock.sleep(1000);
                }
                MyApplication.runUIThread(() -> {
                    retryView.setText(R.string.resendCaptcha);
                    retryView.setOnClickListener(view -> {
                        String phone = phoneView.getText().toString().trim();
                        if(TextUtils.isEmpty(phone) || 11 != phone.length()){
                            toast("请输入正确手机号码");
                            return;
                        }
                        displayVerifyCode(phone);
                    });
                });
            };
            ThreadTaskManager.getInstance().execute(task);
        }
    }

    private void login(final View.OnClickListener lastLoginViewClick, final String phoneNumber, final String inviteCode){
        if(phoneNumber == null || inviteCode == null){
            return;
        }
        Runnable task = () -> {
            String result;
            String requestBody = "{ \"mobile\":\""+phoneNumber+"\", \"BeInviteCode\":\""+inviteCode+"\" }";
            try{
                result = http.getJson(requestBody,"android/102");
                if(TextUtils.isEmpty(result)){
                    toast("网络异常，请重试");
                    throw new IllegalStateException();
                }
                Map<String,String> map = gson.fromJson(result,type);
                result = map.get("status");
                if(TextUtils.isEmpty(result) || result.equals("1")){
                    toast("数据异常，请重试");
                    throw new IllegalStateException();
                }
                requestBody = "{ \"userId\":\""+map.get("userId")+"\" }";
                result = http.getJson(requestBody,"android/103");
                if(TextUtils.isEmpty(result)){
                    toast("网络异常_(:_」∠)_");
                    throw new IllegalStateException();
                }
                Model.UserInfo userInfo = gson.fromJson(result,Model.UserInfo.class);
                if(userInfo.status == 1){
                    toast("数据异常_(:_」∠)_");
                    throw new IllegalStateException();
                }
                saveUserInfo(userInfo);
                Model.User user = queryUserInfo(userInfo);
                Bundle args = getArguments();
                if(args == null){
                    args = new Bundle();
                }
                args.putParcelable(Constants.KEY_USER_INFO,user);
                setArguments(args);
                MyApplication.runUIThread(() -> {
                    notifyRefresh();
                    if(mRoot != null){
                        closeSoftInput();
                    }
                    notifyFinish();
                });
            }catch (Exception e){
                // the login button is restored in the finally block
            }finally {
                MyApplication.runUIThread(() -> {
                    loginView.setText(R.string.login);
                    loginView.setOnClickListener(lastLoginViewClick);
                    loginProgress.setVisibility(View.GONE);
                });
            }
        };
        threadTaskManager.execute(task);
    }

    private void closeSoftInput(){
        InputMethodManager imm = (InputMethodManager) mRoot.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(mRoot.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void saveUserInfo(Model.UserInfo userInfo){
        Model.UserInfoMenu user = userInfo.menuList;
        SQLiteDatabase db = LocalDatabase.getInstance().getWritableDatabase();
        String sql;
        Object[] bindArgs;
        if(TextUtils.isEmpty(user.id)){
            return;
        }
        Cursor cursor = db.rawQuery("SELECT user_id FROM t_user WHERE user_id = ?;",new String[]{user.id});
        if(cursor.moveToFirst()){
            sql = "UPDATE t_user SET nickname = ?, uuid = ?, avatar_url = ?, login_status = 1 WHERE user_id = ?;";
            bindArgs = new Object[]{String.valueOf(user.nickName), String.valueOf(user.mac), String.valueOf(user.faceImg), user.id};
        }else {
            sql = "INSERT INTO t_user(user_id, nickname, phone, uuid, avatar_url, answer_count, answer_correct_count, simulation_correct_count, simulation_count, login_status)"
                    +" VALUES (?, ?, ?, ?, ?, 0, 0, 0, 0, 1);";
            bindArgs = new Object[]{user.id, String.valueOf(user.nickName), String.valueOf(user.userName), String.valueOf(user.mac), String.valueOf(user.faceImg)};
        }
        cursor.close();
        db.execSQL(sql,bindArgs);
        Constants.IS_LOGIN = true;
        Constants.USER_ID = user.id;
    }

    private Model.User queryUserInfo(Model.UserInfo userInfo){
        Model.UserInfoMenu info = userInfo.menuList;
        Model.User user = new Model.User();
        Cursor cursor;
        SQLiteDatabase db;
        user.userId = info.id;
        user.phone = info.userName;
        user.nickname = info.nickName;
        user.uuid = info.mac;
        user.avatarUrl = info.faceImg;
        String sql = "SELECT * FROM t_user WHERE user_id = ?;";
        db = LocalDatabase.getInstance().getReadableDatabase();
        cursor = db.rawQuery(sql,new String[]{String.valueOf(user.userId)});
        if(cursor.getCount() == 0 || !cursor.moveToFirst()){
            user.answerCorrectCount = 0;
            user.answerCount = 0;
            user.simulationCorrectCount = 0;
            user.simulationCount = 0;
        }else {
            user.answerCount = cursor.getInt(cursor.getColumnIndex("answer_count"));
            user.answerCorrectCount = cursor.getInt(cursor.getColumnIndex("answer_correct_count"));
            user.simulationCount = cursor.getInt(cursor.getColumnIndex("simulation_count"));
            user.simulationCorrectCount = cursor.getInt(cursor.getColumnIndex("simulation_correct_count"));
        }
        cursor.close();
        return user;
    }
}
