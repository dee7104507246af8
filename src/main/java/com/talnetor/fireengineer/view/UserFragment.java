/*
 * Shows the user's profile page: a header with the nickname, avatar and two answer statistics, and
 * a RecyclerView of menu rows that open other pages or show dialogs. The user record is read on a
 * worker thread, and setUserInfo then runs on the UI thread to fill the header and rebuild the
 * menu list. That means the widgets from initWidget and mAdapter must already exist. The avatar is
 * also fetched on a worker thread and posted back to both image views. The first bound row
 * schedules a one-time PageMeRecyclerViewDecoration that draws separators using the measured icon
 * and arrow positions.
 */
package com.talnetor.fireengineer.view;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.DSelectionDialog;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.FunctionSet;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.Model;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.PictureView;
import com.talnetor.fireengineer.common.RecyclerAdapter;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.common.TipsDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的界面
 */
public class UserFragment extends Fragment {
    /**
     * 用户信息组件
     */
    private TextView nicknameView, normalFraction, primaryFraction;
    /**
     * Tapping this image opens pictureView with an animation starting from the avatar's bounds,
     * and loadAvatarImage puts the same drawable here and in pictureAvatarView.
     */
    private ImageView avatarView;
    /**
     * RecyclerView 组件
     */
    private RecyclerView recyclerView;
    /**
     * RecyclerView 的数适配器
     */
    private RecyclerAdapter<Model.MeItem> mAdapter;
    /**
     * 同填写资料界面一样使用的图片查看组件
     */
    private PictureView pictureView;
    /**
     * 查看个人头像组件
     */
    private ImageView pictureAvatarView;

    /**
     * Created on the first tap of the favorites row when there are no favorites, then reused for
     * later taps.
     */
    private TipsDialog emptyFavoritesTipsDialog;
    /**
     * 应用的窗口宽高、状态栏的高度、
     */
    private int windowWidth, windowHeight, statusBarHeight;
    /**
     * 用户基本信息
     */
    private Model.User userInfo;
    /**
     * 用来解决 onBindView 多次的问题
     */
    private boolean meDecorationAdded;
    /**
     * 清楚答题数据残留
     */
    private DSelectionDialog clearDialog;
    /**
     * 设备版本是否为 M 以上
     */
    private boolean aboveVersion23;
    /**
     * 用来标识是否显示开通会员
     */
    private boolean visibleAboutVIP;

    @Override
    protected void initArgs(Bundle params) {
        // Each value falls back to 0 or false when its key is absent. windowWidth sizes both
        // dialogs, and windowWidth and windowHeight together fill the picture view bundle.
        windowWidth = params.getInt(Constants.KEY_WINDOW_WIDTH, 0);
        windowHeight = params.getInt(Constants.KEY_WINDOW_HEIGHT, 0);
        visibleAboutVIP = params.getBoolean(Constants.KEY_VIP_VISIBLE, false);
        // Decides only whether initWidget pushes the header background down by statusBarHeight.
        aboveVersion23 = params.getBoolean(Constants.KEY_ABOVE_VERSION, false);
        statusBarHeight = params.getInt(Constants.KEY_STATUS_BAR_HEIGHT, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.user_fragment;
    }

    @Override
    protected void initWidget(View root) {
        nicknameView = root.findViewById(R.id._nickname);
        avatarView = root.findViewById(R.id._avatar);
        normalFraction = root.findViewById(R.id._normal_answered);
        primaryFraction = root.findViewById(R.id._primary_answered);
        recyclerView = root.findViewById(R.id._recycler_view);
        pictureView = root.findViewById(R.id._picture_view_parent);
        pictureAvatarView = root.findViewById(R.id._picture_view);

        // 为状态栏留出高度
        if (aboveVersion23) {
            View background = root.findViewById(R.id._me_bg);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) background.getLayoutParams();
            // Adds the status bar height to whatever top margin the layout already sets, so the
            // background starts below the status bar.
            params.topMargin += statusBarHeight;
            background.setLayoutParams(params);
        }
        // 编辑资料点击事件
        root.findViewById(R.id._edit).setOnClickListener((View v) -> {
            Bundle bundle = getArguments();
            // The fragment's own arguments bundle carries userInfo to the edit page, so the click
            // throws when no arguments were set.
            if (bundle == null) throw new NullPointerException();
            // userInfo is still null if the background query has not finished or found no user.
            bundle.putParcelable(Constants.KEY_USER_INFO, userInfo);
            EditInformationFragment fragment = new EditInformationFragment();
            // When the edit page asks for a refresh, redisplay re-reads nickname and avatar from
            // the shared userInfo object rather than querying again.
            fragment.addNotifyRefreshCallback((Bundle params) -> UserFragment.this.redisplay());
            notifyOpen(fragment, FunctionSet.makeSlideAnimatorVisibleReverse(Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND | Constants.FLAG_DELAYED), getArguments());
        });
        root.findViewById(R.id._close).setOnClickListener((View v) -> notifyFinish());
        avatarView.setOnClickListener(v -> showPictureDetails(v));
        // 设置 RecyclerView 的一些属性
        recyclerView.setAdapter(mAdapter = new RecyclerAdapter<>(new ArrayList<>(7), R.layout.item_me, getLayoutInflater(), onBindView));
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void initData() {
        Runnable run = () -> { // 初始化用户信息
            // If the query returns null, the header and list stay as laid out and userInfo remains
            // null.
            if (null == (userInfo = FunctionSet.queryUserInfo())) return;
            // The views are touched only from the UI thread, so the rendering is posted there from
            // the worker.
            MyApplication.runUIThread(() -> setUserInfo(UserFragment.this.userInfo));
        };
        // 启动异步线程
        ThreadTaskManager.getInstance().execute(run);
    }

    /**
     * 更新资料
     */
    @Override
    public void redisplay() {
        // When logged out, the images and nickname are reset and the cached userInfo is blanked in
        // place, which also affects any holder of that object. Then the page closes.
        if (!Constants.IS_LOGIN) {
            avatarView.setImageResource(R.drawable.home_default_avatar);
            pictureAvatarView.setImageResource(R.drawable.home_default_avatar);
            nicknameView.setText("");
            if (userInfo != null) {
                userInfo.userId = null;
                userInfo.nickname = userInfo.phone = "";
            }
            notifyFinish();
            return;
        }
        // Without a loaded user there is nothing to redisplay.
        if (userInfo == null) return;
        nicknameView.setText(userInfo.nickname);
        loadAvatarImage(userInfo.avatarUrl);
    }

    /**
     * 显示各种数据
     *
     * @param user 此是裸参对象，若继续使用需要整理
     */
    final void setUserInfo(Model.User user) {
        nicknameView.setText(user.nickname);
        // The rate is computed in float and truncated, so 7 correct out of 9 gives 77.7 and shows
        // 77. When both counts are 0, 0f/0 is NaN, which casts to 0.
        String normal = String.format("%s\n答题 : 正确率%s%%", user.answerCount,
                (int) ((1.0f * user.answerCorrectCount / user.answerCount) * 100));
        String primary;
        // The simulation stats check for zero explicitly and fall back to a fixed text instead of
        // dividing.
        if (0 != user.simulationCount) {
            primary = String.format("%s\n真题答题 : 正确率%s%%", user.simulationCount,
                    (int) ((1.0f * user.simulationCorrectCount / user.simulationCount) * 100));
        } else {
            primary = "0\n真题答题 : 平均分0";
        }
        // 设置样式
        SpannableString span = new SpannableString(normal);
        // The split index is the digit count of the leading number, so for 120 answers only the
        // first three characters get the large blue style.
        setSpanColor(span, String.valueOf(user.answerCount).length());
        normalFraction.setText(span);
        span = new SpannableString(primary);
        setSpanColor(span, String.valueOf(user.simulationCount).length());
        primaryFraction.setText(span);
        // 显示头像
        loadAvatarImage(user.avatarUrl);
        // 准备数据
        List<Model.MeItem> list = new ArrayList<>(5);
        Model.MeItem mi;
        // 小图标
        int[] minIcons = {R.drawable.mine_favorites, R.drawable.mine_clear, R.drawable.mine_help, R.drawable.mine_about};
        // 对应文本
        String[] meData = {"我的收藏", "清除缓存", "帮助与反馈", "关于版本"};
        // 响应事件
        View.OnClickListener[] clickListeners = {
                // 我收藏
                v -> {
                    // emptyFavorites returns false when logged out, so a logged-out user skips the
                    // tip and goes on to open the favorites page.
                    if (emptyFavorites()) {
                        if (null == emptyFavoritesTipsDialog) {
                            emptyFavoritesTipsDialog = new TipsDialog((ViewGroup) mRoot, "暂无收藏~", windowWidth);
                        }
                        emptyFavoritesTipsDialog.show();
                        return;
                    }
                    // The query type is written into this fragment's own arguments, created if
                    // absent, before the favorites page is opened.
                    Bundle bundle = getArguments();
                    if (null == bundle) bundle = new Bundle();
                    bundle.putInt(Constants.KEY_QUERY_TYPE, Constants.TYPE_FAVORITES);
                    setArguments(bundle);
                    notifyOpen(FunctionSet.makeSlideAnimatorTransparent(OPEN_FAVORITES_TEST) | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE);
                }, // 清除缓存
                v -> {
                    // The dialog is built once, so its positive callback keeps the user object
                    // captured on the first call of setUserInfo.
                    if (null == clearDialog) {
                        clearDialog = new DSelectionDialog(mRoot.getContext(), (ViewGroup) mRoot, windowWidth, "即将清除您的所有答题记录\n\n继续？", "OK", "取消", DSelectionDialog.FLAG_NEGATIVE_BOLD, true);
                        clearDialog.setOnClickListener(new DSelectionDialog.OnClickListener() {
                            @Override
                            public void onPositiveClick(DSelectionDialog dialog) {
                                // Both statements are bound to Constants.USER_ID, not to the id in
                                // the displayed user object.
                                String id = Constants.USER_ID;
                                SQLiteDatabase db = LocalDatabase.getInstance().getWritableDatabase();
                                db.execSQL("DELETE FROM t_records WHERE user_id = ?;",
                                        new Object[]{String.valueOf(id)});
                                // The record deletion and the counter reset run as two separate
                                // statements.
                                db.execSQL("UPDATE t_user SET answer_count = 0, answer_correct_count = 0," +
                                        " simulation_correct_count = 0, simulation_count = 0" +
                                        " WHERE user_id = ?;", new Object[]{String.valueOf(id)});
                                // The zeroed counters are mirrored in memory, and setUserInfo then
                                // redraws the stats and rebuilds the menu rows.
                                user.answerCorrectCount = user.answerCount = 0;
                                user.simulationCount = user.simulationCorrectCount = 0;
                                setUserInfo(user);
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegativeClick(DSelectionDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                    }
                    clearDialog.show();
                }, // 帮助与反馈
                v -> notifyOpen(FunctionSet.makeSlideAnimatorTransparent(OPEN_FEEDBACK) | Constants.FLAG_DELAYED | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE),
                // 关于版本
                v -> notifyOpen(FunctionSet.makeSlideAnimatorVisibleReverse(OPEN_ABOUT_PAGE | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND | Constants.FLAG_DELAYED))};
        // 初始化数据
        for (int pos = 0; pos < 4; pos++) {
            mi = new Model.MeItem();
            mi.iconId = minIcons[pos];
            mi.title = meData[pos];
            mi.click = clickListeners[pos];
            list.add(mi);
        }
        if (visibleAboutVIP) {
            mi = new Model.MeItem();
            mi.iconId = R.drawable.mini_vip;
            mi.title = "开通会员";
            mi.click = v -> notifyOpen(FunctionSet.makeSlideAnimatorTransparent(OPEN_PAYMENT | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND | Constants.FLAG_DELAYED));
            // Inserting at index 0 puts the VIP row above the four fixed rows.
            list.add(0, mi);
        }
        // 刷新控件
        List<Model.MeItem> ls = mAdapter.getData();
        if (!ls.isEmpty()) {
            ls.clear();
            mAdapter.notifyDataSetChanged();
        }
        mAdapter.addViewAndRefresh(list);
    }

    /**
     * RecyclerView 绑定 View
     */
    private RecyclerAdapter.OnBindView<Model.MeItem> onBindView = new RecyclerAdapter.OnBindView<Model.MeItem>() {
        @Override
        public void onBind(RecyclerAdapter.Holder holder, List<Model.MeItem> data, int pos) {
            Model.MeItem item = data.get(pos);
            ImageView imageView = holder.findView(R.id._item_icon);
            TextView textView = holder.findView(R.id._item_title);
            // The flag makes sure only one decoration is ever added, even though onBind runs for
            // every row and on every rebind.
            if (!meDecorationAdded) {
                meDecorationAdded = true;
                View arrow = holder.findView(R.id._item_arrow);
                // The icon and arrow coordinates exist only after layout, so the decoration is
                // created in a post on the icon view.
                imageView.post(() -> {
                    // The item count is read when the post runs and is fixed inside the
                    // decoration. If the list later changes length, the separator skipped for the
                    // last row can end up on the wrong position.
                    recyclerView.addItemDecoration(new PageMeRecyclerViewDecoration(imageView.getRight(),
                            arrow.getRight(), mAdapter.getItemCount()));
                });
            }
            imageView.setImageResource(item.iconId);
            textView.setText(item.title);
            holder.itemView.setOnClickListener(item.click);
        }
    };

    /**
     * 判断是否有收藏
     */
    private boolean emptyFavorites() {
        // When logged out this reports "not empty", so the caller does not show the empty tip.
        if (!Constants.IS_LOGIN) return false;
        String sql = "SELECT a.id FROM t_favorites a WHERE a.user_id = ?;";
        Cursor cursor = LocalDatabase.getInstance().getReadableDatabase().rawQuery(sql,
                new String[]{String.valueOf(Constants.USER_ID)});
        // moveToFirst is false exactly when the query returned no rows.
        boolean empty = !cursor.moveToFirst(); /* 没有数据表示为 null */
        cursor.close();
        return empty;
    }

    /**
     * 加载图片
     *
     * @param avatarUrl 服务器的 url 地址，可能为 null 的
     */
    private void loadAvatarImage(String avatarUrl) {
        // 加载图片
        Runnable r = () -> {
            try {
                Drawable drawable;
                // TextUtils.isEmpty treats null and "" the same, so both load the local default
                // avatar.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    // 从服务器拿到网络图片
                    URL url = new URL(avatarUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // The image is requested with POST, with 10-second connect and read timeouts.
                    conn.setRequestMethod("POST");
                    conn.connect();

                    try {
                        // The stream is decoded into a Drawable, and the connection is
                        // disconnected in finally whether or not decoding succeeds.
                        drawable = Drawable.createFromStream(conn.getInputStream(), "avatarView");
                    } finally {
                        conn.disconnect();
                    }
                } else {
                    // 加载本地默认图片
                    drawable = ContextCompat.getDrawable(mRoot.getContext(), R.drawable.home_default_avatar);
                }
                // The same drawable goes into both the header avatar and the enlarged picture
                // view.
                MyApplication.runUIThread(() -> {
                    avatarView.setImageDrawable(drawable);
                    pictureAvatarView.setImageDrawable(drawable);
                });
            } catch (Exception e) { }
        };
        // 启动异步线程
        ThreadTaskManager.getInstance().execute(r);
    }

    /**
     * 显示用户头像信息、包含动画、显示的是同填写资料使用的是{@link #pictureView}组件、
     * 动画从 {@link #avatarView} 的位置开始
     */
    private void showPictureDetails(View v) {
        // The start rectangle is the tapped view's bounds in its parent's coordinates. PictureView
        // animates from it over 150 ms using the window size.
        pictureView.setVisibility(View.VISIBLE);
        PictureView.ImageBundle bundle = new PictureView.ImageBundle();
        bundle.fromLeft = v.getLeft();
        bundle.fromTop = v.getTop();
        bundle.fromRight = v.getRight();
        bundle.fromBottom = v.getBottom();
        bundle.windowWidth = windowWidth;
        bundle.windowHeight = windowHeight;
        bundle.duration = 150;
        pictureView.setBundle(bundle);
        pictureView.requestLayout();
    }

    /**
     * 设置样式
     */
    private void setSpanColor(SpannableString text, int index) {
        // Characters before index get blue at 28dp, and the rest get grey at 15dp. The leading
        // spans are INCLUSIVE_EXCLUSIVE, so text inserted at position 0 takes the number style.
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#0093FF")), 0, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(dp2px(28)), 0, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), index, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(dp2px(15)), index, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * RecyclerView 装饰
     */
    private static class PageMeRecyclerViewDecoration extends RecyclerView.ItemDecoration {
        private final Paint mPaint;
        private final int left, right, itemSize;

        /**
         * The separator runs from the icon's right edge to 10 px past the arrow's right edge.
         * itemSize holds the last adapter position, which gets no separator.
         */
        PageMeRecyclerViewDecoration(int l, int r, int size) {
            left = l;
            right = 10 + r;
            itemSize = size - 1;
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(Color.parseColor("#E8E8E8"));
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // With no children attached there is nothing to draw.
            int pos, count = parent.getChildCount();
            if (0 == count) return;
            for (int index = 0; index < count; ++index) {
                View child = parent.getChildAt(index);
                // An unpositioned child (NO_POSITION) ends the whole pass, so children after it
                // get no separator in this frame.
                if (-1 == (pos = parent.getChildAdapterPosition(child))) return;
                int bottom;
                if (pos != itemSize) {
                    // Each separator is a 2 px bar whose top sits 10 px above the child's bottom.
                    // For a child bottom of 200 it covers y 190 to 192.
                    bottom = child.getBottom() - 10;
                    c.drawRect(left, bottom, right, bottom + 2, mPaint);
                }
            }
        }
    }
}
