/*
 * Runs a session's question query against the local SQLite database and turns each row into page
 * and grid models. It also writes the session's changes back as favorite, wrong-answer and
 * answer-record rows, then updates the user's totals. Subclasses supply only the SQL and a
 * category number, and queryData reads their result columns by alias. The shared login flag
 * decides both whether user joins are added when reading and whether saveChange writes anything.
 */
package com.talnetor.fireengineer.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.FunctionSet;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class QueryBase implements TestHelper {
    private Gson gson = new Gson();

    @Override
    public Model.TestData queryData() {
        // When logged in, three LEFT JOINs attach this user's record for the current category,
        // plus the favorite and wrong-answer rows. Each subquery groups by title_id so every
        // question still yields one row. When logged out, the base has only question columns and
        // no placeholders.
        String sqlBase = "SELECT a.id, a.choice_type, a.questions, a.question_images, a.options, a.explained, a.explain_images"
                + (Constants.IS_LOGIN ? ", b.id AS record_id, b.error, c.id AS favorites_id, d.id AS error_id, d.correct_count " : " ")
                + "FROM t_question a " +
                ((Constants.IS_LOGIN) ? (
                        "LEFT JOIN (SELECT z.id, z.title_id, z.error FROM t_records z WHERE z.user_id = ? AND z.category = " + category() + " GROUP BY z.title_id) b "
                                + "ON b.title_id = a.id "
                                + "LEFT JOIN (SELECT y.id, y.title_id FROM t_favorites y WHERE y.user_id = ? GROUP BY y.title_id) c "
                                + "ON c.title_id = a.id "
                                + "LEFT JOIN (SELECT x.id, x.title_id, x.correct_count FROM t_wrong x WHERE user_id = ? GROUP BY x.title_id) d "
                                + "ON d.title_id = a.id "
                ) : "");
        String sql = questionsSQLite(sqlBase);
        // userIdArgs counts the placeholders in the final SQL, so the argument array matches
        // whatever the subclass appended.
        Cursor c = LocalDatabase.getInstance().getReadableDatabase().rawQuery(sql, userIdArgs(sql));
        // An empty result closes the cursor and returns null, as the interface states for a
        // session with no questions.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        Model.TestData testData = new Model.TestData();
        testData.pageModels = new ArrayList<>(c.getCount());
        testData.gridModels = new ArrayList<>(c.getCount());
        testData.totalQuestion = c.getCount();

        do {
            Model.PageModel pageModel = new Model.PageModel();
            Model.GridModel gridModel = new Model.GridModel();
            pageModel.id = getInt(c, "id");
            // choice_type 0 marks single choice; any other value is treated as multiple choice.
            pageModel.singleChoiceQuestion = getInt(c, "choice_type") == 0;
            pageModel.question = getString(c, "questions");
            pageModel.questionImage = getString(c, "question_images");
            pageModel.explain = getString(c, "explained");
            pageModel.explainImage = getString(c, "explain_images");
            String options = getString(c, "options");
            // options holds JSON shaped as {option:[{content, correct}]}, where correct is 1 for a
            // right answer.
            JsonOptions jsonOptions = gson.fromJson(options, JsonOptions.class);
            pageModel.options = new ArrayList<>(jsonOptions.option.size());
            pageModel.correctOptions = new LinkedList<>();
            List<JsonOption> list = jsonOptions.option;
            for (int i = 0; i < list.size(); i++) {
                JsonOption jsonOption = list.get(i);
                Model.Options option = new Model.Options();
                option.content = jsonOption.content;
                option.correct = (jsonOption.correct == 1);
                pageModel.options.add(option);
                // Correct options are labelled by position, 65 + i giving A for the first, and are
                // added at the front. With the first and third options correct, the list ends up
                // as C, A.
                if (option.correct)
                    pageModel.correctOptions.addFirst(new Model.CorrectOptions((char) (65 + i), option.content));
            }
            // Without a login the user columns are absent, so the page is stored with a blank grid
            // model. continue in a do-while still reaches moveToNext.
            if (!Constants.IS_LOGIN) {
                testData.pageModels.add(pageModel);
                testData.gridModels.add(gridModel);
                continue;
            }
            pageModel.favoritesId = getString(c, "favorites_id");
            pageModel.recordId = getString(c, "record_id");
            pageModel.errorId = getString(c, "error_id");
            // correct_count is NULL when the question has no wrong-answer row; getInt reports that
            // as Integer.MIN_VALUE, which becomes 0.
            int correctCount = getInt(c, "correct_count");
            if (correctCount == Integer.MIN_VALUE) {
                correctCount = 0;
            }
            pageModel.tErrorCorrectCount = correctCount;

            // 状态位: 4 已答, 2 答错, 8 收藏
            if (!TextUtils.isEmpty(pageModel.recordId)) {
                // A question counts as answered when a record row exists. Its error column then
                // decides whether it adds to errorCount or to correctCount.
                pageModel.status |= Constants.PAGE_STATUS_BEFORE_ANSWERED;
                if (getInt(c, "error") == 1) {
                    pageModel.status |= Constants.PAGE_STATUS_ERROR;
                    testData.errorCount++;
                } else {
                    testData.correctCount++;
                }
            }
            if (!TextUtils.isEmpty(pageModel.favoritesId)) {
                pageModel.status |= Constants.PAGE_STATUS_FAVORITES;
            }
            gridModel.tag = pageModel.singleChoiceQuestion ? "单选" : "多选";
            gridModel.status = pageModel.status;
            testData.pageModels.add(pageModel);
            testData.gridModels.add(gridModel);
        } while (c.moveToNext());

        c.close();
        return testData;
    }

    /**
     * Writes each changed question in one pass, then adds this session's counts to the user's
     * totals; with no login it does nothing. An empty id on a QuestionInfo gets a fresh UUID as
     * the row id, while an existing id makes INSERT OR REPLACE overwrite that row.
     */
    @Override
    public void saveChange(SparseArray<QuestionInfo> data) {
        if (!Constants.IS_LOGIN) return;
        SQLiteDatabase db = LocalDatabase.getInstance().getWritableDatabase();
        String userId = Constants.USER_ID;

        // The c counters collect non-zhenti answers and the m counters zhenti answers. The
        // ErrorCount pair grows only on correct answers and feeds the correct-answer totals below.
        int cCount = 0, cErrorCount = 0;
        int mCount = 0, mErrorCount = 0;

        for (int i = 0; i < data.size(); i++) {
            QuestionInfo info = data.valueAt(i);
            // 收藏模块
            if ((info.status & Constants.PAGE_STATUS_FAVORITES) != 0) {
                // A set favorite flag upserts the favorite row. A cleared flag with a known
                // favoritesId deletes it, and a cleared flag without one needs no write.
                db.execSQL(String.format("INSERT OR REPLACE INTO %s (id, title_id, user_id) VALUES (?, ?, ?);",
                        Constants.TABLE_FAVORITES),
                        new Object[]{
                                (TextUtils.isEmpty(info.favoritesId) ? UUID.randomUUID().toString() : info.favoritesId),
                                info.titleId,
                                userId});
            } else if (!TextUtils.isEmpty(info.favoritesId)) {
                db.execSQL(String.format("DELETE FROM %s WHERE id = ? AND user_id = ?;",
                        Constants.TABLE_FAVORITES),
                        new Object[]{
                                info.favoritesId,
                                Constants.USER_ID});
            }
            // 答题模块
            if ((info.status & Constants.PAGE_STATUS_ANSWERED) != 0) {
                // A wrong answer upserts the question into the wrong-answer table and writes an
                // answer record with error 1 under this query's category.
                if ((info.status & Constants.PAGE_STATUS_ERROR) != 0) {   // error
                    db.execSQL(String.format("INSERT OR REPLACE INTO %s (id, title_id, user_id) VALUES (?, ?, ?);",
                            Constants.TABLE_WRONG),
                            new Object[]{
                                    (TextUtils.isEmpty(info.errorId) ? UUID.randomUUID().toString() : info.errorId),
                                    info.titleId,
                                    userId});
                    db.execSQL(String.format("INSERT OR REPLACE INTO %s (id, title_id, error, user_id, category) VALUES (?, ?, ?, ?, ?);",
                            Constants.TABLE_RECORDS),
                            new Object[]{
                                    (TextUtils.isEmpty(info.recordId) ? UUID.randomUUID().toString() : info.recordId),
                                    info.titleId,
                                    1,
                                    userId,
                                    category()});
                } else {   // correct
                    // A correct answer raises correct_count, and once the stored count has reached
                    // 2 the row is deleted instead. Counts 0 and 1 become 1 and 2, and the third
                    // correct answer removes the row.
                    if (!TextUtils.isEmpty(info.errorId)) {
                        if (info.tErrorCorrectCount < 2) {
                            db.execSQL(String.format("UPDATE %s SET correct_count = ? WHERE id = ? AND user_id = ?;",
                                    Constants.TABLE_WRONG),
                                    new Object[]{
                                            info.tErrorCorrectCount + 1,
                                            info.errorId,
                                            userId});
                        } else {
                            db.execSQL(String.format("DELETE FROM %s WHERE id = ? AND user_id = ?;",
                                    Constants.TABLE_WRONG),
                                    new Object[]{
                                            info.errorId,
                                            userId});
                        }
                    }
                    db.execSQL(String.format("INSERT OR REPLACE INTO %s (id, title_id, error, user_id, category) VALUES (?, ?, ?, ?, ?);",
                            Constants.TABLE_RECORDS),
                            new Object[]{
                                    (TextUtils.isEmpty(info.recordId) ? UUID.randomUUID().toString() : info.recordId),
                                    info.titleId,
                                    0,
                                    userId,
                                    category()});
                    if (category() == Constants.CATEGORY_ZHENTI) {
                        mErrorCount++;
                    } else
                        cErrorCount++;
                }
                // Every answered question, right or wrong, adds one attempt to its category group.
                if (category() == Constants.CATEGORY_ZHENTI) {
                    mCount++;
                } else {
                    cCount++;
                }
            }
        }

        // Stored totals are incremented, not recomputed; with no user row, nothing is updated.
        Model.User user = FunctionSet.queryUserInfo();
        if (user == null) return;
        user.simulationCorrectCount += mErrorCount;
        user.simulationCount += mCount;
        user.answerCorrectCount += cErrorCount;
        user.answerCount += cCount;
        db.execSQL("UPDATE t_user SET answer_count = ?, answer_correct_count = ?, "
                + "simulation_count = ?, simulation_correct_count = ? WHERE user_id = ?;",
                new Object[]{
                        user.answerCount,
                        user.answerCorrectCount,
                        user.simulationCount,
                        user.simulationCorrectCount,
                        String.valueOf(user.userId)});
    }

    /**
     * Every placeholder in these queries is a user_id filter, so each argument is the current user
     * id. A logged-in FavoritesQuery, for example, gets four.
     */
    private String[] userIdArgs(String sql) {
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            if (sql.charAt(i) == '?') count++;
        }
        String[] args = new String[count];
        Arrays.fill(args, String.valueOf(Constants.USER_ID));
        return args;
    }

    /**
     * Returns Integer.MIN_VALUE for a NULL column so callers can tell a missing value from a
     * stored 0.
     */
    private int getInt(Cursor c, String columnName) {
        if (c.getType(c.getColumnIndex(columnName)) == Cursor.FIELD_TYPE_NULL) {
            return Integer.MIN_VALUE;
        } else {
            return c.getInt(c.getColumnIndex(columnName));
        }
    }

    private String getString(Cursor c, String columnName) {
        return c.getString(c.getColumnIndex(columnName));
    }

    /**
     * Receives the base SELECT and returns the full statement. The result must expose the column
     * aliases that queryData reads by name.
     */
    protected abstract String questionsSQLite(String sqlBase);

    /**
     * 返回本次测试的Category字段值
     */
    protected abstract int category();

    /**
     * Gson target for the options JSON; its field names must match the keys option, content and
     * correct.
     */
    private class JsonOptions {
        List<JsonOption> option;
    }

    private class JsonOption {
        String content;
        int correct;
    }

}
