/*
 * Hosts the app's pages as a stack of fragments in a StackLayout, starting with a HomeFragment,
 * and styles the status bar from flag bits carried by each page. initWindow measures the screen
 * and status bar, initArgs picks where a downloaded APK is stored, and initWidget packs these
 * values into the argument bundle for the first page, so those steps must run before initWidget.
 * initData checks the local question database, VIP state and the stored login, and then the app
 * version. The dialogs and the bundle are fields shared by all callbacks, and the VIP callbacks
 * write into the bundle whenever they answer.
 */
package com.talnetor.fireengineer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.fireengineer.common.Activity;
import com.talnetor.fireengineer.common.CheckVersion;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.DSelectionDialog;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.FunctionSet;
import com.talnetor.fireengineer.common.HttpUtil;
import com.talnetor.fireengineer.common.LoadingDialog;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.Model;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.StackLayout;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.common.TipsDialog;
import com.talnetor.fireengineer.view.HomeFragment;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;

/**
 * Each page opened from another page gets its own SimpleFragmentCall, so back presses and further
 * openings always come back to this activity.
 */
public class MainActivity extends Activity {
    /**
     * Set only on API 23 or later; setStatusBar does nothing while this is false.
     */
    private boolean aboveVersion23;
    /**
     * All stay 0 if the window service or the status_bar_height dimension cannot be found.
     */
    private int windowWidth, windowHeight, statusBarHeight;
    private StackLayout stackLayout;
    private String apkPath;
    private CheckVersion checkVersion;
    private DSelectionDialog dSelectionDialog;
    private TipsDialog dTipsDialog;
    private LoadingDialog loadingDialog;
    /**
     * Shared argument bundle: it is created lazily by whichever writer comes first and is handed
     * to the home page as its arguments.
     */
    private Bundle bundle;

    @Override
    protected void initWindow() {
        super.initWindow();
        // On API 23 and later the bar starts white with the light-status-bar flag set, which gives
        // dark icons, and the layout flags let content draw under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            aboveVersion23 = true;
            Window window = getWindow();
            if (window != null) {
                window.setStatusBarColor(Color.WHITE);
                window.getDecorView().setSystemUiVisibility(
                        window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        // If the lookup throws, manager stays null and the width and height keep their default 0.
        WindowManager manager = null;
        try {
            manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        } catch (Exception ignored) {
        }
        if (manager != null) {
            Point size = new Point();
            manager.getDefaultDisplay().getSize(size);
            windowWidth = size.x;
            windowHeight = size.y;
        }
        // getIdentifier returns 0 when the system dimension is missing, and then statusBarHeight
        // stays 0.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
    }

    @Override
    protected boolean initArgs(Bundle saveInstanceState) {
        // External cache is preferred, with the internal cache as fallback; for example a cache
        // dir of /x/cache gives /x/cache/fe.apk, the path used by downloadApk and by the install
        // intent.
        File file = getExternalCacheDir();
        if (file != null) {
            apkPath = file.getAbsolutePath() + "/fe.apk";
        } else {
            apkPath = getCacheDir().getAbsoluteFile() + "/fe.apk";
        }
        return super.initArgs(saveInstanceState);
    }

    @Override
    protected void initWidget() {
        stackLayout = findViewById(R.id._stack_layout);
        // When a page is about to be removed, the layout hands its flag value to dispatchStatusBar
        // so the bar can be restored.
        stackLayout.setOnPendingRemoveCallback(this::dispatchStatusBar);
        stackLayout.setFragmentManager(getSupportFragmentManager());
        HomeFragment fragment = new HomeFragment();
        // Reuses a bundle that a VIP callback may already have created, though KEY_VIP_VISIBLE is
        // reset to false here.
        if (bundle == null) bundle = new Bundle();
        bundle.putInt(Constants.KEY_WINDOW_WIDTH, windowWidth);
        bundle.putInt(Constants.KEY_WINDOW_HEIGHT, windowHeight);
        bundle.putBoolean(Constants.KEY_ABOVE_VERSION, aboveVersion23);
        bundle.putBoolean(Constants.KEY_VIP_VISIBLE, false);
        bundle.putString(Constants.KEY_APK_DIR, apkPath);
        bundle.putInt(Constants.KEY_STATUS_BAR_HEIGHT, statusBarHeight);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        // Only this callback, attached to the home page, overrides beforeOpen, so the session
        // check below runs only when a page is opened from the home page; pages opened deeper get
        // a plain SimpleFragmentCall whose beforeOpen is empty.
        SimpleFragmentCall simpleFragmentCall = new SimpleFragmentCall() {
            @Override
            protected void beforeOpen() {
                // When logged in, a background task sends the stored user id and uuid to the
                // server; a macStatus of "0" logs the user out.
                if (Constants.IS_LOGIN) {
                    ThreadTaskManager.getInstance().execute(() -> {
                        Model.User user = FunctionSet.queryUserInfo();
                        if (user == null) {
                            // No stored user means nothing to check, so the task ends silently.
                            return;
                        }
                        String response = HttpUtil.getInstance().getJson("{\"userId\":\"" + user.userId + "\", \"mac\":\"" + user.uuid + "\"}", "android/102_1");
                        if (response != null) {
                            Map<String, String> map = gson.fromJson(response, type);
                            if (map != null) {
                                response = map.get("macStatus");
                                if (!TextUtils.isEmpty(response) && response.equals("0")) {
                                    // The 200 ms delay posts the logout to the UI thread; it pops
                                    // back to the home page, clears login_status in the database
                                    // and the global login fields, then shows a tip.
                                    stackLayout.postDelayed(() -> {
                                        stackLayout.finishUntilHomePage();
                                        String updateSql = "UPDATE " + Constants.TABLE_USER + " SET login_status = 0 WHERE user_id = ?;";
                                        LocalDatabase.getInstance().getWritableDatabase().execSQL(updateSql, new Object[]{user.userId});
                                        Constants.IS_LOGIN = false;
                                        Constants.USER_ID = "";
                                        if (dTipsDialog == null) {
                                            dTipsDialog = new TipsDialog(stackLayout, "您的账号已在其他地方登陆", windowWidth);
                                        } else {
                                            dTipsDialog.setTitle("您的账号已在其他地方登陆");
                                        }
                                        // The shared tip dialog may still hold a retry action from
                                        // an earlier use, so it is cleared before showing.
                                        dTipsDialog.setHideCallback(null);
                                        dTipsDialog.show();
                                    }, 200L);
                                }
                            }
                        }
                    });
                    // The VIP answer is stored as 1 for true, 0 for false and -1 when the callback
                    // gives null.
                    FunctionSet.vipStatus(b -> {
                        if (bundle == null) bundle = new Bundle();
                        if (b == null) {
                            bundle.putInt(Constants.KEY_VIP_STATUS, -1);
                        } else {
                            bundle.putInt(Constants.KEY_VIP_STATUS, b ? 1 : 0);
                        }
                    });
                    FunctionSet.visibleAboutVip(b -> {
                        if (bundle == null) bundle = new Bundle();
                        bundle.putBoolean(Constants.KEY_VIP_VISIBLE, b);
                    });
                }
            }
        };
        fragment.setArguments(bundle);
        // The home page gets the callback that overrides beforeOpen; see openNewPage below.
        fragment.addNotifyFinishCallback(simpleFragmentCall);
        // The first page's flags hold none of the background color bits.
        stackLayout.addFragment(fragment, getSupportFragmentManager(),
                StackLayout.FLAG_SLIDE_ANIMATOR | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND);
    }

    @Override
    protected void initData() {
        if (checkVersion == null) checkVersion = new CheckVersion();
        // The database check reports through createDatabaseCallback, which can prompt for and run
        // a download.
        checkVersion.checkLocalDatabase(createDatabaseCallback());
        FunctionSet.vipStatus(b -> {
            if (bundle == null) bundle = new Bundle();
            if (b == null) {
                bundle.putInt(Constants.KEY_VIP_STATUS, -1);
            } else {
                bundle.putInt(Constants.KEY_VIP_STATUS, b ? 1 : 0);
            }
        });
        FunctionSet.visibleAboutVip(b -> {
            if (bundle == null) bundle = new Bundle();
            bundle.putBoolean(Constants.KEY_VIP_VISIBLE, b);
        });
        // The stored login is read on a background thread, and the app version check runs on the
        // UI thread only when a logged-in user is found.
        ThreadTaskManager.getInstance().execute(() -> {
            String command = String.format("SELECT * FROM %s WHERE login_status = 1;", Constants.TABLE_USER);
            Cursor cursor = LocalDatabase.getInstance().getReadableDatabase().rawQuery(command, null);
            // Only the first row with login_status 1 is used; with no such row the user is marked
            // logged out and no version check starts here.
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                Constants.IS_LOGIN = true;
                Constants.USER_ID = cursor.getString(cursor.getColumnIndex("user_id"));
                cursor.close();
                // The response of this call is not read.
                HttpUtil.getInstance().getJson("{\"userId\":\"" + Constants.USER_ID + "\"}", "android/114");
                MyApplication.runUIThread(() -> {
                    if (checkVersion == null) checkVersion = new CheckVersion();
                    checkVersion.checkApkVersion(createCheckAppVersionCallback());
                });
            } else {
                cursor.close();
                Constants.IS_LOGIN = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The activity finishes only when the layout returns 0 and has no more pages; otherwise
        // the returned value is treated as status bar flags.
        int status = stackLayout.interceptBackPressed();
        if (status == 0 && stackLayout.notMore()) finish();
        else dispatchStatusBar(status);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 with its first permission granted reruns the APK version check.
        if (1 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkVersion == null) checkVersion = new CheckVersion();
                checkVersion.checkApkVersion(createCheckAppVersionCallback());
            }
        }
    }

    /**
     * Turns the flags of the page being revealed into a value for setStatusBar, using two reverse
     * bits.
     */
    private void dispatchStatusBar(int flags) {
        int statusBarColor = 0;
        // Because & binds tighter than ^, the expression is (flags & filter) ^ filter, which flips
        // every bit of the background field; if the filter were 0x3 and the field 0x1, the result
        // would be 0x2.
        if ((flags & Constants.FLAG_STATUS_BAR_BACKGROUND_REVERSE) != 0) {
            // The reverse bit is cleared first so it cannot stay inside the field being flipped.
            flags ^= Constants.FLAG_STATUS_BAR_BACKGROUND_REVERSE;
            statusBarColor = flags & Constants.FLAG_STATUS_BG_FILTER ^ Constants.FLAG_STATUS_BG_FILTER;
        }
        int uiVisibility = 0;
        // Same flip for the foreground field. Only bits inside the two filters survive, so with
        // neither reverse bit set the result is 0 and setStatusBar does nothing.
        if ((flags & Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE) != 0) {
            flags ^= Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE;
            uiVisibility = flags & Constants.FLAG_STATUS_FG_FILTER ^ Constants.FLAG_STATUS_FG_FILTER;
        }
        setStatusBar(statusBarColor | uiVisibility);
    }

    private CheckVersion.CheckVersionCallback createDatabaseCallback() {
        return new CheckVersion.SimpleVersionCallback() {
            // Kept so the nested click listener and the lambdas can pass this same callback to
            // downloadDatabase, so each retry reports back here.
            private CheckVersion.CheckVersionCallback self = this;
            @Override
            public void showLoadingDialog() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(stackLayout, windowWidth);
                }
                loadingDialog.setTips("题库更新中..");
                loadingDialog.show();
            }

            @Override
            public void showTipsDialog(String tips) {
                if (dTipsDialog == null) dTipsDialog = new TipsDialog(stackLayout, tips, windowWidth);
                else dTipsDialog.setTitle(tips);
                // Dismissing this tip starts the database download.
                dTipsDialog.setHideCallback(() -> checkVersion.downloadDatabase(self));
                dTipsDialog.show();
            }

            // The shared selection dialog is created once; later calls only change its title and
            // replace its click listener.
            @Override
            public void showSwitchDialog(String title) {
                if (dSelectionDialog == null) {
                    dSelectionDialog = new DSelectionDialog(stackLayout.getContext(), stackLayout, windowWidth, title,
                            "现在更新", "下次再说", DSelectionDialog.FLAG_POSITIVE_BOLD);
                } else  dSelectionDialog.setTitle(title);
                dSelectionDialog.setOnClickListener(new DSelectionDialog.SimpleClickListener() {
                    @Override
                    public void onPositiveClick(DSelectionDialog selectionDialog) {
                        checkVersion.downloadDatabase(self);
                        selectionDialog.dismiss();
                    }
                });
                dSelectionDialog.show();
            }

            @Override
            public void hideLoading(boolean completed) {
                if (loadingDialog != null) loadingDialog.dismiss();
                if (completed) {
                    if (dTipsDialog == null) dTipsDialog = new TipsDialog(stackLayout, "题库更新完成", windowWidth);
                    else dTipsDialog.setTitle("题库更新完成");
                    dTipsDialog.setHideCallback(null);
                } else {
                    if (dTipsDialog == null) {
                        dTipsDialog = new TipsDialog(stackLayout, "题库加载失败…\n请检查网络后重试！", windowWidth);
                    } else dTipsDialog.setTitle("题库加载失败…\n请检查网络后重试！");
                    dTipsDialog.setHideCallback(() -> checkVersion.downloadDatabase(self));
                }
                dTipsDialog.show();
            }
        };
    }

    private CheckVersion.CheckVersionCallback createCheckAppVersionCallback() {
        // Handles the APK download; it is passed to downloadApk by both prompt paths below.
        final CheckVersion.DownloadApkCallback downloadApkCallback = new CheckVersion.DownloadApkCallback() {
            @Override
            public void startDownload() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(stackLayout, windowWidth);
                }
                loadingDialog.setTips("请稍等..");
                loadingDialog.show();
            }

            @Override
            public void onProgress(int progress) {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(stackLayout, windowWidth);
                }
                // Progress is shown as a percentage, for example 42 becomes "42%".
                loadingDialog.setTips(String.format("%s%%", progress));
            }

            @Override
            public void downloadCompleted() {
                if (loadingDialog != null) loadingDialog.dismiss();
                if (dTipsDialog == null) dTipsDialog = new TipsDialog(stackLayout, "下载完成\n即将进行安装" , windowWidth);
                else dTipsDialog.setTitle("下载完成\n即将进行安装");
                // Installation begins only after the user dismisses the completion tip.
                dTipsDialog.setHideCallback(() -> {
                    File file = new File(apkPath);
                    // An archive that does not pass the signature check is deleted and reported as
                    // a failed download, so it is never installed.
                    if (!isSignedLikeThisApp(file)) {
                        file.delete();
                        downloadFailed();
                        return;
                    }
                    Intent intentInstall = new Intent(Intent.ACTION_VIEW);
                    Uri data;
                    // From API 24 a FileProvider content URI with a read grant is used instead of
                    // a file URI; the authority must match the provider declared for this package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        data = FileProvider.getUriForFile(getApplicationContext(), "com.talnetor.fireengineer.fileProvider", file);
                        intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        data = Uri.fromFile(file);
                    }
                    intentInstall.setDataAndType(data, "application/vnd.android.package-archive");
                    // NEW_TASK lets the package installer open as its own task.
                    intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentInstall);
                });
                dTipsDialog.show();
            }

            @Override
            public void downloadFailed() {
                if (loadingDialog != null) loadingDialog.dismiss();
                if (dTipsDialog == null) dTipsDialog = new TipsDialog(stackLayout, "下载失败了…\n请您下次再试或者到应用商店更新！", windowWidth);
                else dTipsDialog.setTitle("下载失败了…\n请您下次再试或者到应用商店更新！");
                // Clears any retry action left on the shared tip dialog.
                dTipsDialog.setHideCallback(null);
                dTipsDialog.show();
            }
        };
        // The app version check shows no loading dialog, so showLoadingDialog and hideLoading are
        // left empty.
        return new CheckVersion.SimpleVersionCallback() {
            @Override
            public void showLoadingDialog() {
            }

            @Override
            public void showTipsDialog(String tips) {
                if (dTipsDialog == null) dTipsDialog = new TipsDialog(stackLayout, tips, windowWidth);
                else dTipsDialog.setTitle(tips);
                // Dismissing this tip starts the APK download into apkPath.
                dTipsDialog.setHideCallback(() -> checkVersion.downloadApk(getApplicationContext(), downloadApkCallback, apkPath));
                dTipsDialog.show();
            }

            @Override
            public void showSwitchDialog(String title) {
                if (dSelectionDialog == null) {
                    dSelectionDialog = new DSelectionDialog(stackLayout.getContext(), stackLayout, windowWidth, title,
                            "现在更新", "下次再说", DSelectionDialog.FLAG_POSITIVE_BOLD);
                } else dSelectionDialog.setTitle(title);
                dSelectionDialog.setOnClickListener(new DSelectionDialog.SimpleClickListener() {
                    @Override
                    public void onPositiveClick(DSelectionDialog selectionDialog) {
                        // Choosing the positive button starts the APK download and then closes the
                        // selection dialog.
                        checkVersion.downloadApk(getApplicationContext(), downloadApkCallback, apkPath);
                        selectionDialog.dismiss();
                    }
                });
                dSelectionDialog.show();
            }

            @Override
            public void hideLoading(boolean completed) {
            }
        };
    }

    /**
     * Returns true only when the archive can be parsed, has at least one signature, has this app's
     * package name, and its signature array equals the installed app's array element by element
     * and in order.
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A value of 0, or any value before API 23, leaves the bar as it is.
     */
    private void setStatusBar(int statusBarMark) {
        if (statusBarMark != 0 && aboveVersion23) {
            // With FLAG_DELAYED the change waits 163 ms; otherwise it is still posted and runs on
            // a later pass of the UI thread.
            final boolean isBack = (statusBarMark & Constants.FLAG_DELAYED) != 0;
            stackLayout.postDelayed(() -> {
                Window window = getWindow();
                if (window == null) {
                    return;
                }
                // The background becomes white only when its field equals the light-background
                // value; any other value makes it transparent.
                int color = ((statusBarMark & Constants.FLAG_STATUS_BG_FILTER) == Constants.FLAG_STATUS_BAR_LIGHT_BACKGROUND)
                        ? Color.WHITE : Color.TRANSPARENT;

                int uiVisibility;
                // The black-foreground value sets the light-status-bar flag, which gives dark
                // icons; any other value clears the flag.
                if ((statusBarMark & Constants.FLAG_STATUS_FG_FILTER) == Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND) {
                    uiVisibility = window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    // The flag is toggled off only when it is set, because XOR on a cleared flag
                    // would turn it on.
                    if ((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0) {
                        uiVisibility = window.getDecorView().getSystemUiVisibility();
                    } else
                        uiVisibility = window.getDecorView().getSystemUiVisibility() ^ View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                window.setStatusBarColor(color);
                window.getDecorView().setSystemUiVisibility(uiVisibility);
            }, (isBack ? 163 : 0));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    public class SimpleFragmentCall extends Fragment.FinishCallback {
        @Override
        protected final void onBackPressed() {
            MainActivity.this.onBackPressed();
        }

        @Override
        public final boolean openNewPage(Fragment fragment, int flags, Bundle bundle) {
            // Opening is refused, returning false, while the layout is running or when the
            // fragment is null.
            if (stackLayout.notRunning() && fragment != null) {
                fragment.setArguments(bundle);
                fragment.addNotifyFinishCallback(new SimpleFragmentCall());
                // beforeOpen runs before the page is added, so the home page's session check
                // starts on each opening.
                beforeOpen();
                stackLayout.addFragment(fragment, getSupportFragmentManager(), flags);
                // The bar is restyled only when the flags carry background bits; the home page's
                // flags hold none, so it keeps the style set in initWindow.
                if ((flags & Constants.FLAG_STATUS_BG_FILTER) != 0) {
                    MainActivity.this.setStatusBar(flags);
                }
                return true;
            }
            return false;
        }

        // 打开新页面之前调用
        protected void beforeOpen() {}
    }
}
