/*
 * Shows the app name and version, reads the database version from the local SQLite table
 * t_version, and runs the in-app update flow. A click on the update row shows a loading dialog and
 * asks CheckVersion for the latest version. The version callback answers with a plain notice, a
 * notice whose closing starts the download, or a two-button choice. Downloads report to a single
 * cached callback that shows a percentage in the loading dialog and, when done, offers to install
 * the APK at apkPath. The loading, tip and choice dialogs are created lazily and shared across
 * these paths, so each path resets the title and hide callback before showing one.
 */
package com.talnetor.fireengineer.view;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.CheckVersion;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.DSelectionDialog;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.LoadingDialog;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.TipsDialog;

import java.io.File;

public class AboutFragment extends Fragment {

    /**
     * Assigned in initWidget and written by initData, so initData needs initWidget to have run
     * first.
     */
    private TextView databaseVersionView;
    int windowWidth;
    /**
     * Set from the arguments; when true, initWidget pushes the title below the status bar by
     * statusBarHeight.
     */
    private boolean aboveVersion23;
    private int statusBarHeight;
    /**
     * Path of the downloaded APK, passed to downloadApk and later opened for install. It is empty
     * when the key is absent, and null when no bundle was given.
     */
    String apkPath;
    /**
     * One tip dialog reused for every notice on this screen; each user overwrites its title and
     * its hide callback.
     */
    TipsDialog tipsDialog;
    DSelectionDialog dSelectionDialog;
    LoadingDialog loadingDialog;
    CheckVersion checkVersion;
    /**
     * Built once by createDownloadCallback and returned on every later call.
     */
    private CheckVersion.DownloadApkCallback downloadApkCallback;
    /**
     * Built on the first update click and reused for later checks.
     */
    private CheckVersion.CheckVersionCallback apkVersionCallback;

    @Override
    protected void initArgs(Bundle arguments) {
        // With no bundle the fields keep their defaults: zero sizes, false, and a null apkPath.
        if (arguments == null)
            return;
        windowWidth = arguments.getInt(Constants.KEY_WINDOW_WIDTH, 0);
        aboveVersion23 = arguments.getBoolean(Constants.KEY_ABOVE_VERSION,false);
        statusBarHeight = arguments.getInt(Constants.KEY_STATUS_BAR_HEIGHT,0);
        apkPath = arguments.getString(Constants.KEY_APK_DIR,"");
    }

    @Override
    protected void initWidget(final View root) {//初始化，类似注册监听器之类的
        TextView appVersionView = root.findViewById(R.id._app_version);
        databaseVersionView = root.findViewById(R.id._database_version);
        View titleView = root.findViewById(R.id._title);
        // Joins the app name and Constants.APP_VERSION, so a name N and version 1.2 give "N v1.2".
        String text = String.format("%s v%s",getResources().getString(R.string.app_c_name),Constants.APP_VERSION);
        appVersionView.setText(text);
        // Placeholder that stays until initData finds a version row.
        databaseVersionView.setText("..");
        root.findViewById(R.id._check_update_view).setOnClickListener(view -> {
            // The loading dialog, the checker and the version callback are created on the first
            // click only and reused on later clicks.
            if(loadingDialog == null) {
                loadingDialog = new LoadingDialog((ViewGroup) root,windowWidth);
                loadingDialog.setTips("请稍等..");
            }
            if(checkVersion == null)
                checkVersion = new CheckVersion();

            if(apkVersionCallback == null) {
                apkVersionCallback = new CheckVersion.SimpleVersionCallback() {
                    @Override
                    public void noNewVersion() {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        if (tipsDialog == null) {
                            tipsDialog = new TipsDialog((ViewGroup) root, "您已是最新版本！", windowWidth);
                        } else
                            tipsDialog.setTitle("您已是最新版本！");
                        // Clears any hide callback left by an earlier download or install notice,
                        // so closing this one does nothing.
                        tipsDialog.setHideCallback(null);
                        tipsDialog.show();
                    }

                    @Override
                    public void showTipsDialog(String updateStr) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        if (tipsDialog == null) {
                            tipsDialog = new TipsDialog((ViewGroup) root, updateStr, windowWidth);
                        } else
                            tipsDialog.setTitle(updateStr);

                        // Normally the click handler has already created it. It is also created
                        // here because the download callback uses loadingDialog without null
                        // checks.
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog((ViewGroup) root, windowWidth);
                        }

                        // Closing this notice starts the download, so this branch offers no way to
                        // skip the update.
                        tipsDialog.setHideCallback(() -> checkVersion.downloadApk(root.getContext(), createDownloadCallback(), apkPath));
                        tipsDialog.show();
                    }

                    @Override
                    public void showSwitchDialog(String updateStr) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        if (dSelectionDialog == null) {
                            dSelectionDialog = new DSelectionDialog(root.getContext(), (ViewGroup) root,
                                    windowWidth, updateStr, "现在更新", "下次再说",
                                    DSelectionDialog.FLAG_POSITIVE_BOLD, true);
                        } else
                            dSelectionDialog.setTitle(updateStr);

                        // Only the positive button is overridden: it starts the download and
                        // closes the choice. The listener is replaced on every call.
                        dSelectionDialog.setOnClickListener(new DSelectionDialog.SimpleClickListener() {
                            @Override
                            public void onPositiveClick(DSelectionDialog dialog) {
                                checkVersion.downloadApk(root.getContext(), createDownloadCallback(), apkPath);
                                dialog.dismiss();
                            }
                        });
                        dSelectionDialog.show();
                    }
                };
            }
            // Shown before the check starts; each callback branch dismisses it before showing its
            // own dialog.
            loadingDialog.show();
            checkVersion.checkApkVersion(apkVersionCallback);
        });
        //完成返回事件
            root.findViewById(R.id._back_view).setOnClickListener(view -> notifyFinish());
        // Adds the status bar height to the title's top margin so it sits below the bar; a margin
        // of 16 plus a bar of 24 gives 40.
        if(aboveVersion23) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams.topMargin += statusBarHeight;
            titleView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void initData() {//初始化数据
        // Reads the row with id 1. If there is none, the ".." placeholder stays. Both paths close
        // the cursor.
        SQLiteDatabase db = LocalDatabase.getInstance().getReadableDatabase();
        String sql = "SELECT database_version FROM t_version WHERE id = 1;";
        Cursor cursor = db.rawQuery(sql,null);
        if(!cursor.moveToFirst()){
            cursor.close();
            return;
        }
        String str = cursor.getString(0);
        databaseVersionView.setText(str);
        cursor.close();
    }

    @Override
    protected boolean onBackPressed() {//返回事件
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_fragment;
    }

    /**
     * Lazily builds one callback instance and returns it on every call, so repeated downloads
     * share it. It uses loadingDialog without null checks; in this file it is only reached after
     * the update click has created that dialog.
     */
    final CheckVersion.DownloadApkCallback createDownloadCallback(){
        if(downloadApkCallback == null){
            downloadApkCallback = new CheckVersion.DownloadApkCallback() {
                @Override
                public void startDownload() {
                    loadingDialog.show();
                }

                @Override
                public void onProgress(int progress) {
                    // Shows progress as a percentage, because %% yields a literal percent sign: 42
                    // becomes "42%".
                    loadingDialog.setTips(String.format("%s%%", progress));
                }

                @Override
                public void downloadCompleted() {
                    loadingDialog.dismiss();
                    if(tipsDialog == null)
                        tipsDialog = new TipsDialog((ViewGroup) mRoot,"已下载完成\n即将安装",windowWidth);
                    else
                        tipsDialog.setTitle("已下载完成\n即将安装");
                    // The install starts when this notice is closed, not at the moment the
                    // download finishes.
                    tipsDialog.setHideCallback(() -> {
                        if(TextUtils.isEmpty(apkPath))
                            throw new NullPointerException();
                        File file = new File(apkPath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri contentUri;
                        // From API 24 the file is shared through the FileProvider content URI with
                        // a read grant, since a plain file URI cannot be handed to another app
                        // there. Earlier releases use the file URI directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            contentUri = FileProvider.getUriForFile(mRoot.getContext(),
                                    "com.talnetor.fireengineer.fileProvider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else
                            contentUri = Uri.fromFile(file);

                        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    });
                    tipsDialog.show();
                }

                @Override
                public void downloadFailed() {
                    // The hide callback set earlier on the shared tipsDialog (a forced update's
                    // download, or the install) is cleared, so closing this notice does nothing.
                    loadingDialog.dismiss();
                    if(tipsDialog == null)
                        tipsDialog = new TipsDialog((ViewGroup) mRoot,
                                "下载失败_(:_」∠)_\n请您稍后尝试或到应用商店更新",windowWidth);
                    else
                        tipsDialog.setTitle("下载失败_(:_」∠)_\n请您稍后尝试或到应用商店更新");
                    tipsDialog.setHideCallback(null);
                    tipsDialog.show();
                }
            };
        }
        return downloadApkCallback;
    }
}
