/*
 * Shows a collapsible list of exam levels, where each level row opens to reveal child rows read
 * from the local SQLite database with done and total question counts. The child rows are
 * high-frequency parts, chapters or past-paper years, chosen by queryType. initArgs reads the
 * bundle, initWidget binds the views and the adapter, and initData resolves the VIP status first
 * (asynchronously when logged in and unknown) before loadDatabaseList runs on a background thread.
 * That thread fills subtitleList and menuList, then posts back to the UI thread to show the level
 * rows and open the first one. The adapter's data list is shared by both decorations and the
 * expand logic, and timed postDelayed calls order every collapse (210 ms) before the next insert
 * (240 + 220 ms).
 */
package com.talnetor.fireengineer.view;

import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.FunctionSet;
import com.talnetor.fireengineer.common.LocalDatabase;
import com.talnetor.fireengineer.common.Model;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.RecyclerAdapter;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.view.testing.TestingFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SecondLevelFragment extends Fragment {
    //两个等级
    public static final byte SECOND = 1;

    //三个等级
    public static final byte THIRD = 2;

    private RecyclerView recyclerView;
    private CoordinatorLayout coordinatorLayout;
    private ConstraintLayout container;
    private View loadingProgress;
    private ViewGroup lostParent;
    private ConstraintSet constraintSet;
    private RecyclerAdapter<Model.SecondLevelMenu> adapter;
    /**
     * Index j - 1 holds the child rows of level j. An entry is appended even when its query finds
     * nothing, so expandItem can use a level row's index directly.
     */
    private ArrayList<List<Model.SecondLevelMenu>> menuList = new ArrayList<>(3);
    /**
     * Level rows (type 1) in the order the level query returned them; the same objects are added
     * to the adapter, so indexOf on a bound level model finds its position here.
     */
    private ArrayList<Model.SecondLevelMenu> subtitleList = new ArrayList<>(3);
    private ProgressDividingLine progressLine;
    private AutoTransition autoTransition = new AutoTransition();
    /**
     * Gap in pixels that MarginDividingLine puts above level rows and below a trailing level row.
     */
    private int menuOffset;
    private int type;
    private int queryType;
    private int statusBarHeight;
    private Boolean isVip;//显示是否需要购买vip
    private boolean visibleAboutVIP;//是否显示VIP行为
    private boolean aboveVersion23;
    /**
     * True while the content panel is raised and a level's children are shown; it is flipped only
     * by switchExpand.
     */
    private boolean expand;

    @Override
    protected void initArgs(Bundle bundle) {
        // Default type is THIRD, and queryType defaults to the high-frequency mode.
        menuOffset = getResources().getDimensionPixelSize(R.dimen.secondMenuDivideOffset);
        aboveVersion23 = bundle.getBoolean(Constants.KEY_ABOVE_VERSION);
        type = bundle.getByte(Constants.KEY_SECOND_LIST_TYPE, THIRD);
        queryType = bundle.getInt(Constants.KEY_QUERY_TYPE, Constants.TYPE_HIGH_FREQUENCY);
        visibleAboutVIP = bundle.getBoolean(Constants.KEY_VIP_VISIBLE);
        statusBarHeight = bundle.getInt(Constants.KEY_STATUS_BAR_HEIGHT);
        // A vipStatus of -1 or a missing key maps to null (unknown, fetched later in initData); 1
        // maps to true and any other value to false, so 0 gives false.
        int vipStatus = bundle.getInt(Constants.KEY_VIP_STATUS, -1);
        constraintSet = new ConstraintSet();
        // 200 ms matches the arrow rotations and is why removals wait 210 ms.
        autoTransition.setDuration(200);
        isVip = (-1 == vipStatus) ? null : (1 == vipStatus);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.second_level_fragment;
    }

    @Override
    protected void initWidget(View root) {
        TextView titleView = root.findViewById(R.id._action_bar_title);
        coordinatorLayout = root.findViewById(R.id._coordinator);
        container = root.findViewById(R.id._root);
        recyclerView = root.findViewById(R.id._recycler_view);
        lostParent = root.findViewById(R.id._lost_parent);
        loadingProgress = root.findViewById(R.id._loading_progress);
        View actionBar = root.findViewById(R.id._action_bar_bg);
        // Grows the action bar background by the status bar height passed in the bundle.
        if (aboveVersion23) {
            ConstraintLayout.LayoutParams actionBarParams = (ConstraintLayout.LayoutParams) actionBar.getLayoutParams();
            actionBarParams.height += statusBarHeight;
            actionBar.setLayoutParams(actionBarParams);
        }
        Bundle args = getArguments();
        if (null != args) {
            String title = args.getString(Constants.KEY_SECOND_LEVEL_TITLE);
            titleView.setText(title);
        }
        // With a known VIP status the spinner is skipped; otherwise initData decides what is
        // visible.
        if (null != isVip) {
            loadingProgress.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // Tapping the retry view reruns initData, which retries the VIP request when the status is
        // still unknown.
        root.findViewById(R.id._return).setOnClickListener(v -> notifyFinish());
        //如果网络加载失败
        root.findViewById(R.id._lost_refresh).setOnClickListener(v -> initData());
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.VERTICAL, false));
        // Two row layouts: getItemType maps level rows to layout index 0 and child rows to index
        // 1.
        adapter = new RecyclerAdapter<>(new LinkedList<>(), new int[]{R.layout.item_second_level1, R.layout.item_second_level2},
                getLayoutInflater(), onBindView);
        recyclerView.setAdapter(adapter);
        // Both decorations read adapter.getData() in their constructors, so they must be created
        // after the adapter exists. progressLine is only attached while children are shown.
        recyclerView.addItemDecoration(new MarginDividingLine());
        progressLine = new ProgressDividingLine();
    }

    @Override
    protected void initData() {
        // A VIP fetch happens only when the status is unknown and the user is logged in.
        // Logged-out users load the list directly, because child clicks then route to the login
        // page anyway.
        if ((null == isVip) && Constants.IS_LOGIN) {
            recyclerView.setVisibility(View.GONE);
            lostParent.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            // A null result shows the retry panel. Otherwise the status is stored and initData
            // calls itself, now taking the else branch.
            FunctionSet.vipStatus(isVip -> {
                if (null == isVip) {
                    lostParent.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.GONE);
                } else {
                    this.isVip = isVip;
                    initData();
                }
            });
        } else {
            loadingProgress.setVisibility(View.GONE);
            lostParent.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Snapshots the current constraints so that switchExpand edits and reapplies a copy.
            // This must run before loadDatabaseList posts its first switchExpand.
            constraintSet.clone(container);
            loadDatabaseList();
        }
    }

    private void loadDatabaseList() {
        ThreadTaskManager.getInstance().execute(() -> {
            // Selects the level names for ids 1 to 3, or 1 and 2 when type is SECOND.
            String defaultSql = "SELECT id, name FROM t_high_frequency_level WHERE id IN (" + ((THIRD == type) ? "1, 2, 3" : "1, 2") + ");";
            SQLiteDatabase db = LocalDatabase.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery(defaultSql, null);
            // With no level rows the task ends without posting to the UI thread, so the list stays
            // empty with the spinner already hidden.
            if (0 == cursor.getCount()) {
                cursor.close();
                return;
            }
            int levelSize = 3;
            int[] content = new int[]{
                    R.drawable.simulation_technology,
                    R.drawable.simulation_case,
                    R.drawable.simulation_comprehensive
            };
            int[] background = new int[]{
                    R.drawable.orange_color_background,
                    R.drawable.purple_color_background,
                    R.drawable.blue_color_background
            };
            cursor.moveToFirst();
            // i indexes the icon and background arrays in step with the cursor rows. The IN clause
            // yields at most three ids, which keeps i within the three-entry arrays.
            for (int i = 0; ; ) {
                Model.SecondLevelMenu menu = new Model.SecondLevelMenu();
                menu.type = 1;
                menu.title = cursor.getString(cursor.getColumnIndex("name"));
                menu.levelId = cursor.getInt(cursor.getColumnIndex("id"));
                menu.resId = content[i];
                menu.backgroundId = background[i];
                subtitleList.add(menu);
                if (cursor.moveToNext()) {
                    i++;
                } else {
                    break;
                }
            }
            cursor.close();
            String[] partNames = new String[]{
                    "高频考点",
                    "高频错题",
            };
            String[] levelTitles = new String[]{
                    "一级消防工程师《技术实务》真题",
                    "一级消防工程师《消防安全技术综合能力》真题",
                    "一级《消防安全案例分析》真题"
            };
            if (SECOND == type) levelSize = 2;
            // j is the 1-based level id and matches t_question.high_frequency_level.
            for (int j = 1; j <= levelSize; j++) {
                List<Model.SecondLevelMenu> menuList = new ArrayList<>();
                String sql = null;
                switch (queryType) {
                    case Constants.TYPE_HIGH_FREQUENCY:
                        // Two parts per level, with high_frequency_type 1 and 2 matched to
                        // partNames. The aggregate query without GROUP BY returns one row, and the
                        // break leaves only this inner loop.
                        for (int i = 0; i < 2; ) {
                            Model.SecondLevelMenu menu = new Model.SecondLevelMenu();
                            // The records subquery is grouped by title_id, so a question with
                            // several records counts once. COUNT(b.id) counts only questions with
                            // a matching record: 40 questions with 12 answered gives "已做12 / 共40".
                            sql = "SELECT COUNT(a.id) AS total_question, " +
                                    "COUNT(b.id) AS total_done " +
                                    "FROM t_question a " +
                                    "LEFT JOIN (SELECT z.id, z.title_id FROM t_records z WHERE z." +
                                    "user_id = ? GROUP BY z.title_id) b ON b.title_id = a.id " +
                                    "WHERE a.high_frequency_level = " + j + " AND a.high_frequency_type = " + (i + 1) + ";";
                            // Only the user id is bound; the level and part values are integers
                            // concatenated into the SQL.
                            cursor = db.rawQuery(sql, new String[]{String.valueOf(Constants.USER_ID)});
                            if (!cursor.moveToFirst()) {
                                cursor.close();
                                break;
                            }
                            menu.type = 0;
                            menu.resId = (visibleAboutVIP) ? R.drawable.vip_icon : 0;
                            menu.id = i + 1;
                            menu.levelId = j;
                            menu.title = partNames[i];
                            menu.totalQuestion = cursor.getInt(cursor.getColumnIndex("total_question"));
                            menu.doneQuestion = cursor.getInt(cursor.getColumnIndex("total_done"));
                            menu.subtitle = String.format("已做%s / 共%s", menu.doneQuestion, menu.totalQuestion);
                            menuList.add(menu);
                            cursor.close();
                            i++;
                        }
                        break;
                    // Yields one child row per section, ordered by section id, counting records
                    // with category -4. The section id becomes the model id.
                    case Constants.TYPE_CHAPTER:
                        sql = "SELECT b.id, b.section_name, " +
                                "COUNT(b.section_name) AS total_question, COUNT(c.id) AS total_done " +
                                "FROM t_question a " +
                                "INNER JOIN t_section b ON b.id = a.section_id " +
                                "LEFT JOIN (SELECT z.title_id, z.id FROM t_records z WHERE z.category" +
                                " = -4 AND z.user_id = ? GROUP BY z.title_id) c ON c.title_id = a." +
                                "id WHERE a.high_frequency_level = " + j + " GROUP BY b.section_name " +
                                "ORDER BY b.id ASC;";
                        cursor = db.rawQuery(sql, new String[]{String.valueOf(Constants.USER_ID)});
                        // An empty result leaves this level's list empty, and it is still appended
                        // below to keep indexes aligned.
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            break;
                        }
                        do {
                            Model.SecondLevelMenu model = new Model.SecondLevelMenu();
                            model.type = 0;
                            model.resId = (visibleAboutVIP) ? R.drawable.vip_icon : 0;
                            model.id = cursor.getInt(cursor.getColumnIndex("id"));
                            model.levelId = j;
                            model.title = cursor.getString(cursor.getColumnIndex("section_name"));
                            model.totalQuestion = cursor.getInt(cursor.getColumnIndex("total_question"));
                            model.doneQuestion = cursor.getInt(cursor.getColumnIndex("total_done"));
                            model.subtitle = String.format("已做%s / 共%s", model.doneQuestion, model.totalQuestion);
                            menuList.add(model);
                        } while (cursor.moveToNext());
                        cursor.close();
                        break;
                    // Yields one child row per exam year, counting records with category -5. The
                    // title joins the year name with levelTitles[j - 1], which has an entry for
                    // each of the three possible levels.
                    case Constants.TYPE_ZHENTI:
                        sql = "SELECT b.id, b.name, " +
                                "COUNT(b.name) AS total_question, COUNT(c.id) AS total_done " +
                                "FROM t_question a " +
                                "INNER JOIN t_year b ON b.id = a.year_id " +
                                "LEFT JOIN (SELECT z.title_id, z.id FROM t_records z WHERE z.category" +
                                " = -5 AND z.user_id = ? GROUP BY z.title_id) c ON c.title_id = a." +
                                "id " + "WHERE a.high_frequency_level = " + j + " GROUP BY b.name;";
                        cursor = db.rawQuery(sql, new String[]{String.valueOf(Constants.USER_ID)});
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            break;
                        }
                        do {
                            Model.SecondLevelMenu model = new Model.SecondLevelMenu();
                            model.type = 0;
                            model.resId = (visibleAboutVIP) ? R.drawable.vip_icon : 0;
                            model.id = cursor.getInt(cursor.getColumnIndex("id"));
                            model.levelId = j;
                            model.title = String.format("%s%s", cursor.getString(cursor.getColumnIndex("name")), levelTitles[j - 1]);
                            model.totalQuestion = cursor.getInt(cursor.getColumnIndex("total_question"));
                            model.doneQuestion = cursor.getInt(cursor.getColumnIndex("total_done"));
                            model.subtitle = String.format("已做%s / 共%s", model.doneQuestion, model.totalQuestion);
                            menuList.add(model);
                        } while (cursor.moveToNext());
                        cursor.close();
                        break;
                }
                // this.menuList is the field; the local list of the same name is this level's
                // children.
                this.menuList.add(menuList);
            }
            // switchExpand runs first so expand is already true when the first level is opened 100
            // ms later. expandItem adds its own 220 ms before the insert, while the arrow of the
            // first visible row rotates to 180 at once. Random mode only shows level rows and
            // never expands.
            MyApplication.runUIThread(() -> {
                if (Constants.TYPE_RANDOM != queryType) {
                    switchExpand();
                }
                if (!adapter.addViewAndRefresh(subtitleList)) toast("未知错误");
                if (Constants.TYPE_RANDOM != queryType) {
                    recyclerView.postDelayed(() -> {
                        adapter.getData().get(0).expand = true;
                        expandItem(0);
                        View target = recyclerView.getChildAt(0);
                        if (null != target) {
                            ObjectAnimator animator = ObjectAnimator.ofFloat(target.findViewById(R.id._item_down_icon), "rotation", 0f, 180f);
                            animator.setDuration(200);
                            animator.start();
                        }
                    }, 100);
                }
            });
        });
    }

    /**
     * Raises the content background to the top of the parent (offset by the status bar height when
     * aboveVersion23) when opening, and pins it back to the action bar anchor when closing,
     * animating with the shared 200 ms AutoTransition. Each call toggles expand, so callers must
     * pair it with the list change.
     */
    private void switchExpand() {
        if (expand) {
            constraintSet.connect(R.id._content_bg, ConstraintSet.TOP, R.id._action_bar_point, ConstraintSet.TOP, 0);
            TransitionManager.beginDelayedTransition(container, autoTransition);
            constraintSet.applyTo(container);
        } else {
            constraintSet.connect(R.id._content_bg, ConstraintSet.TOP, 0, ConstraintSet.TOP, (aboveVersion23) ? statusBarHeight : 0);
            TransitionManager.beginDelayedTransition(container, autoTransition);
            constraintSet.applyTo(container);
        }
        expand = (!expand);
    }

    /**
     * Collects every child row (type 0). These form one contiguous block after the open level,
     * because only one level's children are inserted at a time.
     */
    private void removeExpandedItem() {
        List<Model.SecondLevelMenu> data = adapter.getData();
        List<Model.SecondLevelMenu> toDelete = new ArrayList<>();
        View superParent = null;
        int start = -1, count = 0;
        for (int i = 0; i < data.size(); i++) {
            Model.SecondLevelMenu menu = data.get(i);
            if (0 == menu.type) {
                if (-1 == start) {
                    // The owner's view, or null when it is scrolled out of sight.
                    if (0 != i) superParent = recyclerView.getLayoutManager().findViewByPosition(i - 1);
                    start = i;
                }
                toDelete.add(menu);
                count++;
            }
        }
        // Copies for the lambda, since start and count are not effectively final.
        int s = start, c = count;
        // Removal waits 210 ms so the 200 ms arrow rotation and layout transition finish first.
        // The owner row at s - 1 is rebound so its arrow follows its now false expand flag. The
        // progress decoration is dropped along with the children.
        recyclerView.postDelayed(() -> {
            data.removeAll(toDelete);
            adapter.notifyItemRangeRemoved(s, c);
            adapter.notifyItemRangeChanged(s - 1, 1);
            recyclerView.removeItemDecoration(progressLine);
        }, 210);
        if (null != superParent) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(superParent.findViewById(R.id._item_down_icon), "rotation", 180f, 360f);
            animator.setDuration(200);
            animator.start();
        }
        // Clears the owner's flag right away, so a click during the delay already sees it as
        // closed.
        if (start > 0) data.get(start - 1).expand = false;
    }

    /**
     * position is the level row's adapter index, which equals its menuList index only while no
     * children sit above it. Callers therefore wait until any removal has run.
     */
    private void expandItem(int position) {
        List<Model.SecondLevelMenu> data = adapter.getData();
        recyclerView.postDelayed(() -> {
            List<Model.SecondLevelMenu> list = menuList.get(position);
            boolean added = data.addAll(position + 1, list);
            adapter.notifyItemRangeInserted(position + 1, list.size());
            if (!added) toast("未知错误");
        }, 220);
        // The progress decoration is added 230 ms after the insert, once the new rows exist. Any
        // collapse removes it at 210 ms.
        recyclerView.postDelayed(() -> recyclerView.addItemDecoration(progressLine), 450);
    }

    private RecyclerAdapter.OnBindView<Model.SecondLevelMenu> onBindView = new RecyclerAdapter.OnBindView<Model.SecondLevelMenu>() {
        @Override
        public void onBind(RecyclerAdapter.Holder holder, final List<Model.SecondLevelMenu> items, int position) {
            Model.SecondLevelMenu model = items.get(position);
            TextView titleView = holder.findView(R.id._item_title);
            ImageView levelIcon = holder.findView(R.id._item_icon);
            // Level rows bind the title, icon, background and arrow. Child rows (type 0) bind the
            // title, subtitle and an optional VIP icon.
            if (model.type != 0) {
                View levelDownIcon = holder.findView(R.id._item_down_icon);
                View root = holder.findView(R.id._item_root);
                titleView.setText(model.title);
                levelIcon.setImageResource(model.resId);
                root.setBackgroundResource(model.backgroundId);
                if (Constants.TYPE_RANDOM == queryType) {
                    levelDownIcon.setVisibility(View.GONE);
                }
                if (model.expand) {
                    levelDownIcon.setRotation(180);
                } else {
                    levelDownIcon.setRotation(0);
                }
                // In random mode a level row opens the test directly, passing the level model
                // through this fragment's arguments.
                holder.itemView.setOnClickListener(v -> {
                    if (queryType == Constants.TYPE_RANDOM) {
                        if (!Constants.IS_LOGIN) {
                            notifyOpen(FunctionSet.makeSlideAnimatorTransparent(OPEN_LOGIN_PAGE) | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE);
                        } else {
                            Bundle result = getArguments();
                            if (null == result) {
                                result = new Bundle();
                                setArguments(result);
                            }
                            result.putParcelable(Constants.KEY_SECOND_PARCELABLE, model);
                            notifyOpen(new TestingFragment(), FunctionSet.makeSlideAnimatorTransparent(OPEN_RANDOM | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND), getArguments());
                        }
                    } else {
                        // Clicking the level that is already open collapses everything. Both
                        // operands are plain booleans, so & gives the same result as &&.
                        if (SecondLevelFragment.this.expand & model.expand) {//closeAllMenu, remove expanded model from list
                            switchExpand();
                            removeExpandedItem();
                        } else { //remove expanded model from list, then expand current item
                            if (!SecondLevelFragment.this.expand) switchExpand();
                            removeExpandedItem();
                            // The 240 ms delay plus the 220 ms inside expandItem place the insert
                            // after the 210 ms removal, when this row's position is its index
                            // among the level rows (the bound position is stale once rows above
                            // it were inserted or removed).
                            int levelIndex = subtitleList.indexOf(model);
                            v.postDelayed(() -> expandItem(levelIndex), 240);
                            ObjectAnimator animator = ObjectAnimator.ofFloat(levelDownIcon, "rotation", 0, 180);
                            animator.setDuration(200);
                            animator.start();
                            // Set immediately so the next rebind and the next click treat this
                            // level as open.
                            model.expand = true;
                        }
                    }
                });
            } else {
                TextView subTitle = holder.findView(R.id._item_subtitle);
                titleView.setText(model.title);
                subTitle.setText(model.subtitle);
                if (0 != model.resId) {
                    levelIcon.setImageResource(model.resId);
                    levelIcon.setVisibility(View.VISIBLE);
                } else {
                    levelIcon.setVisibility(View.GONE);
                }
                holder.itemView.setOnClickListener(v -> {
                    // Login comes first, then an unknown VIP status is an error. Access is allowed
                    // when VIP features are hidden, the user is VIP or the mode is not
                    // high-frequency; otherwise a Snackbar offers the payment page.
                    if (!Constants.IS_LOGIN) {
                        notifyOpen(FunctionSet.makeSlideAnimatorTransparent(OPEN_LOGIN_PAGE) | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE);
                    } else if (null == isVip) {
                        toast("未知错误");
                    } else if (!visibleAboutVIP || isVip || queryType != Constants.TYPE_HIGH_FREQUENCY) {
                        Bundle result = getArguments();
                        if (null == result) {
                            result = new Bundle();
                            setArguments(result);
                        }
                        // The tapped model travels to TestingFragment inside this fragment's own
                        // arguments bundle, which is created when absent.
                        result.putParcelable(Constants.KEY_SECOND_PARCELABLE, model);
                        notifyOpen(new TestingFragment(), FunctionSet.makeSlideAnimatorTransparent(Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND), SecondLevelFragment.this.getArguments());
                    } else {
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, "需要会员才能查看∠( ᐛ 」∠)＿", Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("现在开通", click -> notifyOpen(FunctionSet.makeSlideAnimatorTransparent(OPEN_PAYMENT) | Constants.FLAG_DELAYED | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND | Constants.FLAG_STATUS_BAR_FOREGROUND_REVERSE));
                        snackbar.show();
                    }
                });
            }
        }

        @Override
        public int getItemType(List<Model.SecondLevelMenu> items, int position) {
            // Level rows (type 1) use layout 0 and everything else uses layout 1, matching the
            // order of the layout array given to the adapter.
            return (1 == items.get(position).type) ? 0 : 1;
        }
    };

    /**
     * While a level is open, Back collapses it and consumes the event; otherwise it is not
     * consumed.
     */
    @Override
    protected boolean onBackPressed() {
        if (expand) {
            switchExpand();
            removeExpandedItem();
            return true;
        } else {
            return false;
        }
    }

    //到每个格子分割线条
    private class MarginDividingLine extends RecyclerView.ItemDecoration {
        private List<Model.SecondLevelMenu> data;

        MarginDividingLine() {
            data = adapter.getData();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Skips the first row, and also -1 for views not yet bound to an adapter position.
            if (position <= 0) return;
            Model.SecondLevelMenu menu = data.get(position);
            if (1 == menu.type) {
                outRect.top = menuOffset;
            }
            // A bottom gap is added only when the last row is a level row, that is, when no
            // children follow it.
            if ((data.size() - 1 == position) && (1 == menu.type)) {
                outRect.bottom = menuOffset;
            }
        }
    }

    //画个格子底部的进度,进度百分比：做题数量/总的题数
    private class ProgressDividingLine extends RecyclerView.ItemDecoration {
        /**
         * 5 dp serves as both the inset from the row's edges and the bar height, so the bar sits 5
         * dp above the row bottom.
         */
        private int progressOffset = dp2px(5);
        private int progressHeight = progressOffset;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private List<Model.SecondLevelMenu> data;

        ProgressDividingLine() {
            data = adapter.getData();
        }

        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View target = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(target);
                // Draws only on child rows. It reads the adapter's live list, so positions refer
                // to the current data.
                if (position >= 0 && 0 == data.get(position).type) {
                    int bottom = target.getBottom() - progressOffset;
                    int top = bottom - progressHeight;
                    int left = target.getLeft() + progressOffset;
                    int right = target.getRight() - progressOffset;
                    paint.setColor(Color.parseColor("#F2F2F2"));
                    canvas.drawRoundRect(new RectF(left, top, right, bottom), 10, 10, paint);
                    // Fill width is done divided by total, times the bar width: 12 of 40 on a 300
                    // px bar gives 90 px. With a total of 0, the float division 0f / 0 is NaN and
                    // casts to 0, so nothing is filled.
                    int currentValue = (int) ((data.get(position).doneQuestion * 1f / data.get(position).totalQuestion) * (right - left));
                    paint.setColor(Color.parseColor("#FF7620"));
                    canvas.drawRoundRect(new RectF(left, top, left + currentValue, bottom), 10, 10, paint);
                }
            }
        }
    }
}
