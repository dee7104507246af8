/*
 * Shows the signed-in user's phone number and nickname, lets the user rename by pressing the
 * keyboard's done key, and signs the user out after a confirmation dialog. initArgs reads layout
 * sizes and the user record from the arguments, initWidget wires the listeners, and initData fills
 * the fields. A global-layout listener watches whether the soft keyboard is open; it toggles the
 * cursor and snapshots the nickname into the field's tag, which the done handler compares against.
 * Renaming and signing out each send an HTTP request on a worker thread, update the local user
 * table, and report back on the UI thread through shared loading and tips dialogs.
 */
package com.talnetor.fireengineer.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.DSelectionDialog;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.HttpUtil;
import com.talnetor.fireengineer.common.LoadingDialog;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.Model;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.common.TipsDialog;

public class EditInformationFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * Window sizes default to -1 when the key is missing from the arguments, and a windowHeight of
	 * -1 turns off keyboard detection in onGlobalLayout.
	 */
	private int windowHeight, windowWidth, statusBarHeight;
	private TextView phoneNumber;
	private EditText nickname;
	private Model.User userInfo;
	private TipsDialog tipsDialog;
	private LoadingDialog loadingDialog;
	/**
	 * When true, the title bar is pushed down by statusBarHeight.
	 */
	private boolean aboveVersion23;
	private DSelectionDialog signOutDialog;
	
	@Override
	protected void initArgs(Bundle bundle) {
		if (bundle == null) return;
		windowHeight = bundle.getInt(Constants.KEY_WINDOW_HEIGHT, -1);
		windowWidth = bundle.getInt(Constants.KEY_WINDOW_WIDTH, -1);
		userInfo = bundle.getParcelable(Constants.KEY_USER_INFO);
		aboveVersion23 = bundle.getBoolean(Constants.KEY_ABOVE_VERSION, false);
		statusBarHeight = bundle.getInt(Constants.KEY_STATUS_BAR_HEIGHT, 0);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.edit_information_fragment;
	}
	
	@Override
	protected void initWidget(View root) {
		phoneNumber = root.findViewById(R.id._phone_number);
		nickname = root.findViewById(R.id._nickname_content);
		View toolbar = root.findViewById(R.id._title);
		if (aboveVersion23) {
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
			// Adds to the existing margin rather than replacing it, so a 16px margin with a 24px
			// status bar becomes 40px.
			params.topMargin += statusBarHeight;
			toolbar.setLayoutParams(params);
		}
		/* 这里是让完成键和返回键等效 */
		nickname.setImeOptions(EditorInfo.IME_ACTION_DONE);
		nickname.setOnEditorActionListener((v, actionId, event) -> {
			// Handles the IME done and next actions, and also a hardware Enter key-down, which
			// arrives with a non-null event.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
				closeSoftInput(root);
				if (userInfo == null) {
					return false;
				}
				// The tag holds the text seen when the keyboard last opened (set in
				// onGlobalLayout), or the name shown by initData if the keyboard never opened.
				String nicknameTag = (String) nickname.getTag();
				String newNickname = nickname.getText().toString();
				// A rename is sent only if there was a previous name, the text changed, and the
				// new name is 1 to 16 characters long; a 17-character name falls through to the
				// else branch.
				if (!TextUtils.isEmpty(nicknameTag) && !nicknameTag.equals(newNickname) && !TextUtils.isEmpty(newNickname) && newNickname.length() <= 16) {
					changeNickname(newNickname);
					Bundle data = getArguments();
					if (data != null) {
						data.putString(Constants.KEY_CHANGE_NAME, newNickname);
						setArguments(data);
					}
				} else if (!nicknameTag.equals(newNickname)) {
					// The tips dialog is created once and then reused by changing its title;
					// changeNickname and signOut share the same instance.
					if (tipsDialog == null) {
						tipsDialog = new TipsDialog((ViewGroup) mRoot, "昵称不能为空！", windowWidth);
					} else {
						tipsDialog.setTitle("昵称不能为空！");
					}
					tipsDialog.show();
					nickname.setText(nicknameTag);
				}
			}
			// The handler returns false on every path.
			return false;
		});
		root.findViewById(R.id._return_view).setOnClickListener(v -> notifyFinish());
		// The confirmation dialog is built on the first click and reused afterwards; only its
		// positive button calls signOut.
		root.findViewById(R.id._sign_out_bg).setOnClickListener(v -> {
			if (signOutDialog == null) {
				signOutDialog = new DSelectionDialog(root.getContext(),
						(ViewGroup) root, windowWidth, "您即将退出登陆",
						"继续", "取消", DSelectionDialog.FLAG_NEGATIVE_BOLD, true);
				signOutDialog.setOnClickListener(new DSelectionDialog.SimpleClickListener() {
					@Override
					public void onPositiveClick(DSelectionDialog dialog) {
						signOut();
						dialog.dismiss();
					}
				});
			}
			signOutDialog.show();
		});
		/* 监听布局变化 */
		root.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	protected void initData() {
		if (userInfo == null) {
			phoneNumber.setText("N/A");
			nickname.setText("N/A");
		} else {
			nickname.setText(userInfo.nickname);
			// Seeds the tag with the displayed name, so the done handler has a baseline even if
			// the keyboard never opens.
			nickname.setTag(nickname.getText().toString());
			// One fixed phone value is shown as asterisks instead of its digits.
			if (userInfo.phone.equals("12345678900")) {
				phoneNumber.setText("***********");
			} else {
				phoneNumber.setText(userInfo.phone);
			}
		}
	}
	
	@Override
	protected boolean onBackPressed() {
		// Detaches the layout listener while the fragment is left; redisplay attaches it again.
		mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		closeSoftInput(mRoot);
		return false;
	}
	
	@Override
	public void redisplay() {
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	public void onGlobalLayout() {
		// Without a known window height the keyboard cannot be detected, so the listener removes
		// itself until redisplay adds it back.
		if (-1 == windowHeight) {
			mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			return;
		}
		Rect windowBox = new Rect();
		mRoot.getWindowVisibleDisplayFrame(windowBox);
		// Treats the keyboard as open when the hidden part of the root view exceeds 20% of the
		// window height; with windowHeight 2000, more than 400px hidden counts as open.
		if (mRoot.getRootView().getHeight() - (windowBox.bottom - windowBox.top) > windowHeight * 0.2) {
			String nicknameContent = nickname.getText().toString();
			// Snapshots the text on the first open-keyboard layout pass (the cursor is still
			// hidden), so the comparison on DONE is against the text before editing.
			if (!nickname.isCursorVisible()) nickname.setTag(nicknameContent);
			nickname.setCursorVisible(true);
		} else {
			// Hiding the cursor while the keyboard is closed lets the next opening take a fresh
			// snapshot.
			nickname.setCursorVisible(false);
		}
	}
	
	/**
	 * 关闭软件盘
	 *
	 * @param root 根
	 */
	private void closeSoftInput(View root) {
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
		InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(root.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 修改昵称
	 *
	 * @param newNickname 新昵称
	 */
	private void changeNickname(String newNickname) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog((ViewGroup) mRoot, windowWidth);
		}
		loadingDialog.show();
		// Runs on a ThreadTaskManager worker; all view and dialog work is posted back through
		// runUIThread.
		Runnable runnable = () -> {
			Gson gson = new Gson();
			// The nickname and phone go through Gson, so quotes and special characters are
			// escaped, while userId is placed inside quotes as it is.
			String result = HttpUtil.getInstance().getJson("{ \"userId\":\"" + userInfo.userId + "\", \"nickName\":" + gson.toJson(newNickname) + ", \"phone\":" + gson.toJson(userInfo.phone) + " }", "android/105");
			// Success is judged by the reply containing the character '0' anywhere; an empty reply
			// means no network.
			if (!TextUtils.isEmpty(result) && result.contains("0")) {
				MyApplication.runUIThread(() -> {
					loadingDialog.dismiss();
					if (tipsDialog == null) {
						tipsDialog = new TipsDialog((ViewGroup) mRoot, "修改成功", windowWidth);
					} else {
						tipsDialog.setTitle("修改成功");
					}
					// The in-memory record is updated first, then written into the arguments;
					// notifyRefresh is called only when arguments exist.
					userInfo.nickname = newNickname;
					Bundle data = getArguments();
					if (data != null) {
						data.putParcelable(Constants.KEY_USER_INFO, userInfo);
						setArguments(data);
						notifyRefresh();
					}
					// The tip is shown 100ms after the loading dialog is dismissed.
					mRoot.postDelayed(tipsDialog::show, 100);
				});
				// 内部SQL语句
				String sqlUpdate = String.format("UPDATE %s SET nickname = ? WHERE user_id = ?;", Constants.TABLE_USER);
				LocalDatabase.getInstance().getWritableDatabase().execSQL(sqlUpdate, new Object[]{newNickname, userInfo.userId});
			} else {
				MyApplication.runUIThread(() -> {
					loadingDialog.dismiss();
					// An empty reply is reported as a network problem, and any other reply without
					// success as a server problem.
					toast(TextUtils.isEmpty(result) ? "请您检查网络_(:_」∠)_" : "服务器抽风，请您稍后重试_(:_」∠)_");
				});
			}
		};
		ThreadTaskManager.getInstance().execute(runnable);
	}
	
	/**
	 * 退出登陆
	 */
	synchronized final void signOut() {
		if (userInfo == null) {
			toast("出错了……");
			return;
		}
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog((ViewGroup) mRoot, windowWidth);
		}
		loadingDialog.show();
		ThreadTaskManager.getInstance().execute(() -> {
			String message;
			boolean signOutIsSuccess = false;
			final String requestBody = "{ \"userId\":\"" + userInfo.userId + "\" }";
			String result = HttpUtil.getInstance().getJson(requestBody, "android/112");
			if (TextUtils.isEmpty(result)) {
				message = "请您检查网络_(:_」∠)_";
			} else if (result.contains("0")) {
				message = "您已成功退出";
				// On success the local row is marked logged out and the global login state is
				// cleared before the UI is told.
				final String sql = String.format("UPDATE %s SET login_status = 0 WHERE user_id = '%s';", Constants.TABLE_USER, userInfo.userId);
				LocalDatabase.getInstance().getWritableDatabase().execSQL(sql);
				Constants.IS_LOGIN = false;
				Constants.USER_ID = null;
				signOutIsSuccess = true;
			} else {
				message = "服务器抽风，请您稍后重试_(:_」∠)_";
			}
			final String tipsContent = message;
			final boolean finalSignOutIsSuccess = signOutIsSuccess;
			MyApplication.runUIThread(() -> {
				loadingDialog.dismiss();
				if (tipsDialog == null) {
					tipsDialog = new TipsDialog((ViewGroup) mRoot, tipsContent, windowWidth);
				} else {
					tipsDialog.setTitle(tipsContent);
				}
				// Only after a successful sign-out does hiding the tip refresh the caller and
				// close this fragment; on failure the user stays on this screen.
				if (finalSignOutIsSuccess) {
					tipsDialog.setHideCallback(() -> {
						notifyRefresh();
						EditInformationFragment.this.notifyFinish();
					});
				}
				mRoot.postDelayed(tipsDialog::show, 100);
			});
		});
	}
}
