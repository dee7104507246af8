package com.talnetor.fireengineer.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Question bank and app version checks against the server, the bank download into the local
 * tables and the APK download. Network and database work runs on ThreadTaskManager; every
 * callback runs on the UI thread.
 */
public class CheckVersion {
    /** Questions picked per level for the random practice (t_random). */
    private static final int RANDOM_COUNT = 20;

    /**
     * Gson instances are thread-safe, so this one serves every background task.
     */
    private final Gson gson = new Gson();

    /**
     * Sends the local bank version and compares it with the server's. It shows the tips dialog
     * when there is no local bank, and the switch dialog when the versions differ. Equal versions
     * trigger no callback.
     */
    public void checkLocalDatabase(CheckVersionCallback callback) {
        ThreadTaskManager.getInstance().execute(() -> {
            // Null means no t_version row with id 1, that is, no bank has been saved yet.
            String local = localDatabaseVersion();
            // gson.toJson quotes and escapes the version, so any stored text stays valid JSON. A
            // missing version is sent as "".
            Model.CheckDatabaseVersion data = request("{\"versionName\":" + gson.toJson(local == null ? "" : local) + "}",
                    "android/106", Model.CheckDatabaseVersion.class);
            // With a local bank, a failed or empty answer leaves it in place and triggers no
            // callback.
            if (data == null || data.userBean == null || TextUtils.isEmpty(data.userBean.versionName)) {
                // Without a local bank there is nothing to practise on: the failure dialog retries.
                if (local == null) MyApplication.runUIThread(() -> callback.hideLoading(false));
                return;
            }
            String msg = data.userBean.msg;
            if (local == null) {
                MyApplication.runUIThread(() -> callback.showTipsDialog(msg));
            } else if (!local.equals(data.userBean.versionName)) {
                MyApplication.runUIThread(() -> callback.showSwitchDialog(msg));
            }
        });
    }

    /**
     * Requests the version again and stores that one with the bank. The loading dialog is posted
     * before the background work starts.
     */
    public void downloadDatabase(CheckVersionCallback callback) {
        MyApplication.runUIThread(callback::showLoadingDialog);
        ThreadTaskManager.getInstance().execute(() -> {
            boolean completed = false;
            Model.CheckDatabaseVersion version = request("{}", "android/106", Model.CheckDatabaseVersion.class);
            if (version != null && version.userBean != null && !TextUtils.isEmpty(version.userBean.versionName)) {
                Model.Resources resources = request("{}", "android/107", Model.Resources.class);
                // A null titleList counts as a failure, so the tables are not emptied in that
                // case.
                completed = resources != null && resources.titleList != null && saveResources(resources, version.userBean.versionName);
            }
            // Copied into an effectively final local so the lambda can capture it.
            boolean result = completed;
            MyApplication.runUIThread(() -> callback.hideLoading(result));
        });
    }

    /**
     * Any version name that differs from Constants.APP_VERSION counts as an update, because names
     * are compared for equality, not order.
     */
    public void checkApkVersion(CheckVersionCallback callback) {
        ThreadTaskManager.getInstance().execute(() -> {
            Model.AppVersionData data = request("{\"versionName\":\"" + Constants.APP_VERSION + "\"}",
                    "android/110", Model.AppVersionData.class);
            if (data == null || data.userBean == null || TextUtils.isEmpty(data.userBean.versionName)) {
                MyApplication.runUIThread(() -> callback.hideLoading(false));
            } else if (Constants.APP_VERSION.equals(data.userBean.versionName)) {
                MyApplication.runUIThread(callback::noNewVersion);
            } else if (data.userBean.status == 1) {
                // a forced update: closing the tips dialog downloads it
                MyApplication.runUIThread(() -> callback.showTipsDialog(data.userBean.msg));
            } else {
                MyApplication.runUIThread(() -> callback.showSwitchDialog(data.userBean.msg));
            }
        });
    }

    /**
     * Streams Constants.APK_DOWNLOAD_URL into apkPath, overwriting it. Progress is reported in
     * whole percent.
     */
    public void downloadApk(Context context, DownloadApkCallback callback, String apkPath) {
        MyApplication.runUIThread(callback::startDownload);
        ThreadTaskManager.getInstance().execute(() -> {
            File file = new File(apkPath);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Constants.APK_DOWNLOAD_URL).openConnection();
                // Ten seconds to connect and ten seconds per read. A stalled transfer ends in
                // downloadFailed.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Is -1 when the server sends no length. Progress then stays at 0 until
                // downloadCompleted.
                long total = connection.getContentLength();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int last = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Uses long arithmetic so done * 100 cannot overflow on large files. For
                        // example, done 4096 of total 8192 gives 50.
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        // Posts only when the percent changes, so the UI gets at most about 101
                        // progress calls, not one per 8 KB buffer.
                        if (progress != last) {
                            last = progress;
                            MyApplication.runUIThread(() -> callback.onProgress(progress));
                        }
                    }
                }
                // Runs after try-with-resources has closed the file, so the APK is complete on
                // disk when the callback fires.
                MyApplication.runUIThread(callback::downloadCompleted);
            } catch (Exception e) {
                // Removes the partial file so a truncated APK is never left at apkPath.
                file.delete();
                MyApplication.runUIThread(callback::downloadFailed);
            }
        });
    }

    /**
     * Any exception, an empty body or a parse error yields null. Every caller treats null as a
     * failed request.
     */
    private <T> T request(String json, String api, Class<T> clazz) {
        try {
            String response = HttpUtil.getInstance().getJson(json, api);
            return TextUtils.isEmpty(response) ? null : gson.fromJson(response, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the version row is absent. The cursor is closed before returning.
     */
    private String localDatabaseVersion() {
        Cursor cursor = LocalDatabase.getInstance().getReadableDatabase()
                .rawQuery("SELECT database_version FROM t_version WHERE id = 1;", null);
        String version = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return version;
    }

    /** Replaces the question bank tables in one transaction. */
    private boolean saveResources(Model.Resources resources, String version) {
        // Everything below runs in one transaction. If any insert throws, endTransaction runs
        // without setTransactionSuccessful, rolling back the deletes as well, so the old bank and
        // its version stay intact.
        SQLiteDatabase db = LocalDatabase.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : new String[]{Constants.TABLE_QUESTION, Constants.TABLE_SECTION, Constants.TABLE_HIGH_LEVEL,
                    Constants.TABLE_YEAR, Constants.TABLE_VERSION, Constants.TABLE_RANDOM}) {
                // t_random and t_version are cleared too. Both are rebuilt below from the new
                // bank.
                db.delete(table, null, null);
            }
            for (Model.Title t : resources.titleList) {
                db.execSQL("INSERT INTO t_question (id, year_id, section_id, high_frequency_type, choice_type, questions, "
                                + "question_images, options, explained, explain_images, high_frequency_level) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                        new Object[]{t.id, t.year_id, t.section_id, t.special_id, t.chooseStatus, t.tname,
                                t.answer_img, options(t), t.answerExplain, t.explain_img, t.subject_levelId});
            }
            // A null list leaves its table empty instead of failing the save.
            if (resources.sectionList != null) for (Model.Section s : resources.sectionList) {
                db.execSQL("INSERT INTO t_section (id, section_name, level_id) VALUES (?, ?, ?);",
                        new Object[]{s.id, s.section_name, s.subject_levelId});
            }
            if (resources.subejctLevelList != null) for (Model.SubjectLevel l : resources.subejctLevelList) {
                db.execSQL("INSERT INTO t_high_frequency_level (id, name) VALUES (?, ?);", new Object[]{l.id, l.subject_name});
                List<Integer> ids = new ArrayList<>();
                // For each level, up to RANDOM_COUNT of its question ids are drawn in shuffled
                // order. A level with 3 questions gets all 3, and one with 50 gets 20.
                for (Model.Title t : resources.titleList) if (t.subject_levelId == l.id) ids.add(t.id);
                Collections.shuffle(ids);
                for (Integer id : ids.subList(0, Math.min(RANDOM_COUNT, ids.size()))) {
                    // Each row gets a fresh UUID as its id. title_id points at a t_question row
                    // inserted above.
                    db.execSQL("INSERT INTO t_random (id, title_id) VALUES (?, ?);", new Object[]{UUID.randomUUID().toString(), id});
                }
            }
            if (resources.yearList != null) for (Model.Year y : resources.yearList) {
                db.execSQL("INSERT INTO t_year (id, name) VALUES (?, ?);", new Object[]{y.id, y.year_name});
            }
            // Written last and always with id 1, which is the row localDatabaseVersion reads.
            db.execSQL("INSERT INTO t_version (id, database_version) VALUES (1, ?);", new Object[]{version});
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** The options as QueryBase reads them: {"option":[{"content":"…","correct":1},…]}. */
    private static String options(Model.Title t) {
        String[] contents = {t.answerA1, t.answerB1, t.answerC1, t.answerD1, t.answerE1};
        int[] corrects = {t.answerA2, t.answerB2, t.answerC2, t.answerD2, t.answerE2};
        JsonArray array = new JsonArray();
        for (int i = 0; i < contents.length; i++) {
            if (TextUtils.isEmpty(contents[i])) continue;
            JsonObject option = new JsonObject();
            option.addProperty("content", contents[i]);
            option.addProperty("correct", corrects[i]);
            array.add(option);
        }
        JsonObject root = new JsonObject();
        root.add("option", array);
        return root.toString();
    }

    public interface CheckVersionCallback {
        void showLoadingDialog();

        void showTipsDialog(String msg);

        void showSwitchDialog(String msg);

        void hideLoading(boolean completed);

        void noNewVersion();
    }

    /**
     * No-op defaults, so a caller overrides only the callbacks it uses.
     */
    public static abstract class SimpleVersionCallback implements CheckVersionCallback {
        @Override
        public void showLoadingDialog() {
        }

        @Override
        public void showTipsDialog(String msg) {
        }

        @Override
        public void showSwitchDialog(String msg) {
        }

        @Override
        public void hideLoading(boolean completed) {
        }

        @Override
        public void noNewVersion() {
        }
    }

    /**
     * Called on the UI thread. onProgress gets 0 to 100 in steps that change.
     */
    public interface DownloadApkCallback {
        void startDownload();

        void onProgress(int progress);

        void downloadCompleted();

        void downloadFailed();
    }
}
