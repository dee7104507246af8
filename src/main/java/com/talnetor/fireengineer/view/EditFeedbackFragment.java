/*
 * Lets the user write feedback, optionally about one question, and sends it to the server.
 * initArgs reads the layout values and the question id, and initWidget wires the back and submit
 * buttons. When a question id is set, initData loads that question's text from the local
 * t_question table and shows it above the editor. Submitting checks the text and sends it on a
 * worker thread. Back on the UI thread it shows a notice that either just closes or, on success,
 * hides the keyboard, refreshes and closes the page.
 */
package com.talnetor.fireengineer.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.HttpUtil;
import com.talnetor.fireengineer.common.LoadingDialog;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.common.TipsDialog;

import org.json.JSONObject;

public class EditFeedbackFragment extends Fragment {
    private EditText opinion;
    private TipsDialog tipsDialog;
    private LoadingDialog loadingDialog;
    /**
     * Id of the question being reported; 0 means general feedback and keeps the question panel
     * hidden.
     */
    private int titleId;
    private int windowWidth;
    private int statusBarHeight;
    private boolean aboveVersion23;
    private ScrollView questionTitleParent;
    private TextView questionTitle;

    @Override
    protected void initArgs(Bundle arguments) {
        windowWidth = arguments.getInt(Constants.KEY_WINDOW_WIDTH, 0);
        titleId = arguments.getInt(Constants.KEY_TITLE_ID, 0);
        // The arguments are the pages' shared bundle: a reported question is for this editor only.
        arguments.remove(Constants.KEY_TITLE_ID);
        aboveVersion23 = arguments.getBoolean(Constants.KEY_ABOVE_VERSION, false);
        statusBarHeight = arguments.getInt(Constants.KEY_STATUS_BAR_HEIGHT, 0);
    }

    @Override
    protected void initWidget(final View root) {//初始化，类似注册监听器之类的
        opinion = root.findViewById(R.id._feedback_content);
        questionTitleParent = root.findViewById(R.id._question_title_parent);
        questionTitle = root.findViewById(R.id._question_title);
        if(aboveVersion23) {
            View returnTextView = root.findViewById(R.id._return_text);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) returnTextView.getLayoutParams();
            layoutParams.topMargin += statusBarHeight;
            returnTextView.setLayoutParams(layoutParams);
        }
        root.findViewById(R.id._return_view).setOnClickListener(view -> notifyFinish());

        root.findViewById(R.id._done_feedback).setOnClickListener(view -> {
            // The text is trimmed first, so input of only spaces counts as empty and is never
            // sent.
            String content = opinion.getText().toString().trim();
            if(TextUtils.isEmpty(content)){
                if(tipsDialog != null) {
                    tipsDialog.setTitle("内容不能为空");
                    // Clears a success callback left from an earlier submit, so closing this
                    // notice does not close the page.
                    tipsDialog.setHideCallback(null);
                } else
                    tipsDialog = new TipsDialog((ViewGroup) root,"内容不能为空",windowWidth);
                tipsDialog.show();
                return;
            }

            if(loadingDialog == null)
                loadingDialog = new LoadingDialog((ViewGroup) root,windowWidth);
            loadingDialog.show();
            ThreadTaskManager.getInstance().execute(()-> {
                // content is escaped by JSONObject.quote, so a quote or backslash the user typed
                // cannot break the body. userId and titleId are sent as JSON strings, for example
                // "titleId":"15".
                String requestBody = "{" +
                        "\"userId\":\"" + Constants.USER_ID + "\", " +
                        "\"content\":" + JSONObject.quote(content) + ", " +
                        "\"bugId\":0, " +
                        "\"titleId\":\"" + titleId + "\"}";
                // A blocking network call, which is why it runs on the ThreadTaskManager worker
                // rather than on the UI thread.
                String jsonFeedBack = HttpUtil.getInstance().getJson(requestBody, "android/109");
                // The result is handed to runUIThread, where the dialogs and views are touched.
                MyApplication.runUIThread(()->{
                    loadingDialog.dismiss();
                    // The reply counts as success only when it is non-empty and contains the
                    // character 0 somewhere.
                    if (TextUtils.isEmpty(jsonFeedBack) || !jsonFeedBack.contains("0")) {//结果为空或有错误
                        if(tipsDialog != null) {
                            tipsDialog.setTitle("网络出了点问题\n请您稍后重试");
                            tipsDialog.setHideCallback(null);
                        } else {
                            tipsDialog = new TipsDialog((ViewGroup) root, "网络出了点问题\n请您稍后重试", windowWidth);
                            tipsDialog.setHideCallback(null);
                        }
                    } else {
                        // Runs once the thank-you notice is hidden: after 200 ms it closes the
                        // keyboard, asks for a refresh, then finishes the page.
                        TipsDialog.OnHideCallback callback = () -> opinion.postDelayed(() -> {
                            InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.hideSoftInputFromWindow(opinion.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            notifyRefresh();
                            notifyFinish();
                        }, 200);
                        if (tipsDialog == null) {
                            tipsDialog = new TipsDialog((ViewGroup) root,
                                    "感谢您的反馈！\n请您耐心等待我们的回复", windowWidth);
                            tipsDialog.setHideCallback(callback);
                        } else {
                            tipsDialog.setTitle("感谢您的反馈！\n请您耐心等待我们的回复");
                            tipsDialog.setHideCallback(callback);
                        }
                    }
                    // Both outcomes show the notice 200 ms later, posted on the editor view.
                    opinion.postDelayed(tipsDialog::show,200);
                });
            });
        });
    }

    @Override
    protected void initData() {//初始化数据
        if(titleId != 0){
            questionTitleParent.setVisibility(View.VISIBLE);
            // Selects the question text by id. The panel is already visible, so a missing row
            // leaves it showing without the loaded title.
            String sql = "SELECT a.questions FROM t_question a WHERE a.id = " + titleId + ";";
            Cursor cursor = LocalDatabase.getInstance().getReadableDatabase().rawQuery(sql,null);
            if(!cursor.moveToFirst()){
                cursor.close();
                return;
            }
            String title = cursor.getString(0);
            cursor.close();
            questionTitle.setText(String.format("您反馈的题目：\n\n%s",title));
        }
    }

    @Override
    protected boolean onBackPressed() {//返回事件
        // Hides the soft keyboard the editor may have left open before the page goes back.
        InputMethodManager imm = (InputMethodManager) mRoot.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(opinion.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edit_feedback_fragment;
    }
}
