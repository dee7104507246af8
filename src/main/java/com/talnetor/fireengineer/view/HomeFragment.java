/*
 * Builds the home screen: tiles that open practice lists, a wrong-answer tile and an avatar that
 * are gated on Constants.IS_LOGIN, and an avatar image loaded from the network. initArgs stores
 * the window width, status-bar height and an API-level flag, and initWidget reads them when it
 * positions the toolbar and creates dialogs. Each practice tile writes a title and query type into
 * one shared Bundle and then calls notifyOpen with animator and status-bar flags joined by bitwise
 * OR. Login flows end in a refresh callback that stores the returned Bundle and calls redisplay.
 * Avatar downloads run on ThreadTaskManager workers and post the image to the UI thread.
 */
package com.talnetor.fireengineer.view;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.DSelectionDialog;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.FunctionSet;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.Model;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.common.TipsDialog;

import java.net.HttpURLConnection;
import java.net.URL;

public class HomeFragment extends Fragment {
    /**
     * windowWidth is passed to every dialog as its width; statusBarHeight becomes the toolbar's
     * top margin.
     */
    private int windowWidth,
        statusBarHeight;
    /**
     * When true, initWidget moves the toolbar down by statusBarHeight.
     */
    private boolean aboveVersion23;
    private ImageView avatarView;
    /**
     * Each dialog is created on first need and then reused for later taps.
     */
    private DSelectionDialog toLoginDialog;
    private TipsDialog needLoginTipsDialog,
        emptyWrongDialog;
    @Override
    protected void initArgs(Bundle fragmentArgs) {
        // Defaults to 0 when the key is absent, and the dialogs then get a width of 0.
        windowWidth = fragmentArgs.getInt(Constants.KEY_WINDOW_WIDTH, 0);
        aboveVersion23 = fragmentArgs.getBoolean(Constants.KEY_ABOVE_VERSION);
        // Falls back to dp2px(24) when the host gives no height.
        statusBarHeight = fragmentArgs.getInt(Constants.KEY_STATUS_BAR_HEIGHT, dp2px(24));
    }

    @Override
    protected void initWidget(View topView) {
        Toolbar toolbar = topView.findViewById(R.id._toolbar);
        avatarView = topView.findViewById(R.id._avatar);
        // Without the flag the toolbar keeps its layout margins.
        if(aboveVersion23) {
            ConstraintLayout.LayoutParams toolbarLp = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLp.setMargins(0, statusBarHeight, 0, 0);
            toolbar.setLayoutParams(toolbarLp);
        }
        // When there are no arguments, a new Bundle is used, so every tile still gets the SECOND
        // list type written once here.
        Bundle arguments = getArguments();
        if(arguments == null)
            arguments = new Bundle();
        arguments.putByte(Constants.KEY_SECOND_LIST_TYPE, SecondLevelFragment.SECOND);
        // An effectively final alias, so every click lambda captures and changes the same Bundle.
        final Bundle tileArguments = arguments;
        // Each click overwrites the title and query type, so the last tile clicked decides the
        // values left in the Bundle.
        topView.findViewById(R.id._high_frequency_bg).setOnClickListener( view -> {
            tileArguments.putString(Constants.KEY_SECOND_LEVEL_TITLE, "高频数据");
            tileArguments.putInt(Constants.KEY_QUERY_TYPE, Constants.TYPE_HIGH_FREQUENCY);
            // Only the high-frequency and chapter tiles store the Bundle back as this fragment's
            // arguments. The other tiles change tileArguments, which is the arguments object itself
            // only when getArguments() returned non-null.
            setArguments(tileArguments);
            notifyOpen(FunctionSet.makeTranslationAnimatorTransparent(OPEN_HIGH_FREQUENCY) | Constants.FLAG_STATUS_BAR_LIGHT_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE);
        });
        // Chapter tile, handled the same way as the high-frequency tile, including setArguments.
        topView.findViewById(R.id._chapter_bg).setOnClickListener(view -> {
            tileArguments.putString(Constants.KEY_SECOND_LEVEL_TITLE, "章节练习");
            tileArguments.putInt(Constants.KEY_QUERY_TYPE, Constants.TYPE_CHAPTER);
            setArguments(tileArguments);
            notifyOpen(FunctionSet.makeTranslationAnimatorTransparent(OPEN_CHAPTER) | Constants.FLAG_STATUS_BAR_LIGHT_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE);
        });
        // Past-paper tile, which does not call setArguments.
        topView.findViewById(R.id._zt_bg).setOnClickListener(view -> {
            tileArguments.putString(Constants.KEY_SECOND_LEVEL_TITLE, "真题练习");
            tileArguments.putInt(Constants.KEY_QUERY_TYPE, Constants.TYPE_ZHENTI);
            notifyOpen(FunctionSet.makeTranslationAnimatorTransparent(OPEN_ZHENTI) | Constants.FLAG_STATUS_BAR_LIGHT_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE);
        });
        // Random tile, which also does not call setArguments.
        topView.findViewById(R.id._random_bg).setOnClickListener(view -> {
            tileArguments.putString(Constants.KEY_SECOND_LEVEL_TITLE, "随机练习");
            tileArguments.putInt(Constants.KEY_QUERY_TYPE, Constants.TYPE_RANDOM);
            notifyOpen(FunctionSet.makeTranslationAnimatorTransparent(OPEN_RANDOM) | Constants.FLAG_STATUS_BAR_LIGHT_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE);
        });
        topView.findViewById(R.id._wrong_bg).setOnClickListener(view -> {
            // A logged-out user sees the tip first, and hiding it opens the login screen.
            if(!Constants.IS_LOGIN) {
                if(needLoginTipsDialog == null) {
                    needLoginTipsDialog = new TipsDialog((ViewGroup) topView, "需要登录~",windowWidth);
                    // The hide callback is registered once, so every later hide of this dialog
                    // opens a new LoginFragment.
                    needLoginTipsDialog.setHideCallback(() -> {
                        LoginFragment loginFragment = new LoginFragment();
                        loginFragment.addNotifyRefreshCallback(loginBundle -> {
                            // The Bundle returned by login replaces this fragment's arguments, and
                            // redisplay then reads KEY_USER_INFO from it to reload the avatar.
                            setArguments(loginBundle);
                            redisplay();
                        });
                        notifyOpen(loginFragment, FunctionSet.makeTranslationAnimatorTransparent(Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND), getArguments());
                    });
                }
                needLoginTipsDialog.show();
                return;
            }
            // Runs a synchronous database query on the click thread.
            if(wrongTableEmpty()) {
                if(emptyWrongDialog == null)
                    emptyWrongDialog = new TipsDialog((ViewGroup) topView, "暂无错题",windowWidth);
                emptyWrongDialog.show();
            }
            else {
                // No title is written here, so any title left by an earlier tile click stays in
                // the Bundle.
                tileArguments.putInt(Constants.KEY_QUERY_TYPE, Constants.TYPE_WRONG);
                notifyOpen(FunctionSet.makeSlideAnimatorTransparent(OPEN_WRONG_TEST) | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND);
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View eView) {
                // Detached while handling to ignore repeated taps, restored at the end
                avatarView.setOnClickListener(null);
                if(Constants.IS_LOGIN) {
                    UserFragment userFragment = new UserFragment();
                    // This callback refreshes the user fragment itself, not the home fragment.
                    userFragment.addNotifyRefreshCallback(userBundle -> {
                        userFragment.setArguments(userBundle);
                        userFragment.redisplay();
                    });
                    notifyOpen(userFragment, FunctionSet.makeScaleAnimatorTransparent(Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE | Constants.FLAG_STATUS_BAR_LIGHT_FOREGROUND), getArguments());
                }
                else {
                    if (toLoginDialog == null) {
                        toLoginDialog = new DSelectionDialog(topView.getContext(), (ViewGroup) topView, windowWidth, "请先登陆", "去登陆", "下次再说", DSelectionDialog.FLAG_POSITIVE_BOLD);
                        toLoginDialog.setOnClickListener(new DSelectionDialog.SimpleClickListener() {
                            @Override
                            public void onPositiveClick(DSelectionDialog currentDialog) {
                                // Cleared while the login screen is opened, so repeated positive
                                // taps are ignored, and put back at the end of the handler.
                                toLoginDialog.setOnClickListener(null);
                                currentDialog.dismiss();
                                LoginFragment loginFragment = new LoginFragment();
                                loginFragment.addNotifyRefreshCallback(loginBundle -> {
                                    setArguments(loginBundle);
                                    redisplay();
                                });
                                notifyOpen(loginFragment, FunctionSet.makeSlideAnimatorTransparent(Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND), getArguments());
                                // Here this is the anonymous SimpleClickListener, so the same
                                // handler is put back.
                                toLoginDialog.setOnClickListener(this);
                            }
                        });
                    }
                    toLoginDialog.show();
                }
                // Here this is the anonymous View.OnClickListener, not the fragment.
                avatarView.setOnClickListener(this);
            }
        });
    }

    @Override
    protected void initData() {
        // Logged-out users keep the avatar set by the layout.
        if(!Constants.IS_LOGIN)
            return;
        // Both the user-info query and the download run off the UI thread, and null user info
        // leaves the avatar unchanged.
        Runnable runnable = () -> {
            Model.User userInfo = FunctionSet.queryUserInfo();
            if(userInfo == null) {
                return;
            }
            setAvatarView(userInfo.avatarUrl);
        };
        ThreadTaskManager.getInstance().execute(runnable);
    }

    @Override
    public void redisplay() {
        // The default image is set at once on the calling thread, with no network access.
        if (!Constants.IS_LOGIN)
            avatarView.setImageResource(R.drawable.home_default_avatar);
        else {
            Bundle redisplayArgs = getArguments();
            // Missing arguments or missing user info leave the current avatar in place.
            if (redisplayArgs == null)
                return;
            Model.User newUserInfo = redisplayArgs.getParcelable(Constants.KEY_USER_INFO);
            if (newUserInfo == null)
                return;
            ThreadTaskManager.getInstance().execute(()->setAvatarView(newUserInfo.avatarUrl));
        }
    }

    // Downloads the avatar image and shows it on the UI thread; failures are ignored
    private void setAvatarView(String avatarUrl) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) (new URL(avatarUrl)).openConnection();
            httpURLConnection.setRequestMethod("GET");
            // Connect and each read are limited to 10,000 ms, that is 10 seconds each.
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.connect();
            Drawable drawable;
            try {
                // Drawable.createFromStream returns null when decoding fails, and that null then
                // clears the image view.
                drawable = Drawable.createFromStream(httpURLConnection.getInputStream(), "avatar");
            } finally {
                // The disconnect runs even if decoding throws, and the exception still reaches the
                // outer catch.
                httpURLConnection.disconnect();
            }
            MyApplication.runUIThread(() -> avatarView.setImageDrawable(drawable));
        }catch (Exception e) {}
    }

    private boolean wrongTableEmpty() {
        // Returns false when logged out, which would read as "not empty"; the click handler only
        // calls this after its own login check.
        if(!Constants.IS_LOGIN)
            return false;
        String sql = "SELECT a.id FROM t_wrong a WHERE a.user_id = ?;";
        SQLiteDatabase readableDatabase = LocalDatabase.getInstance().getReadableDatabase();
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{String.valueOf(Constants.USER_ID)});
        // moveToFirst is false only when the query returned no rows for this user, so that case
        // means the table is empty.
        boolean result = !cursor.moveToFirst();
        cursor.close();
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_fragment;
    }


    @Override
    protected boolean onBackPressed() {
        // Returns false for every back press; this fragment adds no back handling of its own.
        return false;
    }
}
