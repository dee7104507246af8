/*
 * Lists the signed-in user's feedback entries, marks each one as answered or pending, and shows
 * the admin reply for answered entries. initWidget sets up a vertical RecyclerView whose rows are
 * filled by onBindView and spaced by itemDecoration. initData fetches the entries on a worker
 * thread using the global user id and hands them to the adapter on the UI thread. Opening the
 * editor registers a refresh callback, so after the editor refreshes, redisplay clears the list
 * and fetches it again.
 */
package com.talnetor.fireengineer.view;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.FunctionSet;
import com.talnetor.fireengineer.common.HttpUtil;
import com.talnetor.fireengineer.common.LoadingDialog;
import com.talnetor.fireengineer.common.Model;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.RecyclerAdapter;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.common.TipsDialog;

import java.util.ArrayList;
import java.util.List;

public class FeedbackFragment extends Fragment {
	private int windowWidth, statusBarHeight;
	private RecyclerAdapter<Model.FeedbackMenu> adapter;
	private LoadingDialog loadingDialog;
	private TipsDialog internetErrorDialog;
	private boolean aboveVersion23;
	/**
	 * Binds one row: the content and date always, plus the reply block and a colored status that
	 * depend on the entry's status.
	 */
	private RecyclerAdapter.OnBindView<Model.FeedbackMenu> onBindView = new RecyclerAdapter.OnBindView<Model.FeedbackMenu>() {
		@Override
		public void onBind(RecyclerAdapter.Holder holder, List<Model.FeedbackMenu> listRef, int pos) {
			TextView title = holder.findView(R.id._item_title);
			TextView type = holder.findView(R.id._item_type);
			TextView date = holder.findView(R.id._item_date);
			View line = holder.findView(R.id._item_line);
			TextView reply = holder.findView(R.id._item_admin_reply);
			Model.FeedbackMenu menu = listRef.get(pos);
			title.setText(menu.content);
			date.setText(menu.createDate);
			// 状态 2 表示管理员已回复
			if (menu.status == 2) {
				// For answered entries the reply is read from the first element of imgs, so that
				// list must hold at least one item when status is 2.
				Model.FeedbackAdminReply adminReply = menu.imgs.get(0);
				line.setVisibility(View.VISIBLE);
				reply.setVisibility(View.VISIBLE);
				reply.setText(String.format("管理员回复：\n%s", adminReply.content));
				type.setText(R.string.feedbackDone);
				type.setTextColor(Color.parseColor("#347FEF"));
			} else {
				line.setVisibility(View.GONE);
				reply.setVisibility(View.GONE);
				type.setText(R.string.feedbackUndone);
				type.setTextColor(Color.parseColor("#D81B60"));
			}
		}
	};
	private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
		// Computed once when the fragment is constructed; only the bottom offset is set, which
		// leaves a gap below each row.
		private int margin = dp2px(5);
		
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.bottom = margin;
		}
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.feedback_fragment;
	}
	
	@Override
	protected boolean onBackPressed() {
		return false;
	}
	
	@Override
	protected void initArgs(Bundle bundle) {
		// Reads the bundle without a null check, and a missing width defaults to 0.
		windowWidth = bundle.getInt(Constants.KEY_WINDOW_WIDTH, 0);
		aboveVersion23 = bundle.getBoolean(Constants.KEY_ABOVE_VERSION, false);
		statusBarHeight = bundle.getInt(Constants.KEY_STATUS_BAR_HEIGHT, 0);
	}
	
	@Override
	protected void initWidget(View root) {
		RecyclerView list = root.findViewById(R.id._list);
		View returnText = root.findViewById(R.id._return_text);
		if (aboveVersion23) {
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) returnText.getLayoutParams();
			params.topMargin += statusBarHeight;
			returnText.setLayoutParams(params);
		}
		root.findViewById(R.id._return_view).setOnClickListener(v -> notifyFinish());
		root.findViewById(R.id._edit_feedback).setOnClickListener(v -> {
			EditFeedbackFragment fragment = new EditFeedbackFragment();
			fragment.addNotifyRefreshCallback(bundle -> redisplay());
			// The black status bar icons are OR-ed onto the animator flags from FunctionSet and
			// passed along with these arguments.
			notifyOpen(fragment, FunctionSet.makeSlideAnimatorTransparent(OPEN_EDIT_FEEDBACK)
					| Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND, getArguments());
		});
		list.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));
		// The adapter starts empty, and rows appear only when the request in initData returns.
		list.setAdapter(adapter = new RecyclerAdapter<>(new ArrayList<>(), R.layout.item_feedback, getLayoutInflater(), onBindView));
		list.addItemDecoration(itemDecoration);
	}
	
	@Override
	protected void initData() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog((ViewGroup) mRoot, windowWidth);
		}
		loadingDialog.show();
		Runnable runnable = () -> {
			// Uses the global Constants.USER_ID rather than an argument; if it is null, string
			// concatenation puts the text null into the body.
			String requestBody = "{ \"userId\":\"" + Constants.USER_ID + "\" }";
			String message = HttpUtil.getInstance().getJson(requestBody, "android/108");
			if (TextUtils.isEmpty(message)) {
				MyApplication.runUIThread(() -> {
					loadingDialog.dismiss();
					if (internetErrorDialog == null) {
						internetErrorDialog = new TipsDialog((ViewGroup) mRoot, "服务器出问题了… 请您稍后再试！", windowWidth);
						// The hide callback that closes this screen is attached only once, when
						// the error dialog is first created.
						internetErrorDialog.setHideCallback(this::notifyFinish);
					}
					mRoot.postDelayed(internetErrorDialog::show, 200);
				});
				return;
			}
			// Parsing runs on the worker thread; only the adapter update is posted to the UI
			// thread.
			Model.FeedBackData data = new Gson().fromJson(message, Model.FeedBackData.class);
			MyApplication.runUIThread(() -> {
				loadingDialog.dismiss();
				List<Model.FeedbackMenu> results = data.results;
				adapter.addViewAndRefresh(results);
			});
		};
		ThreadTaskManager.getInstance().execute(runnable);
	}
	
	@Override
	public void redisplay() {
		// Clears the old rows first, so the new fetch does not append to the existing list.
		adapter.getData().clear();
		adapter.notifyDataSetChanged();
		initData();
	}
}
