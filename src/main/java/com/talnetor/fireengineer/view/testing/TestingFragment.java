/*
 * Runs a question-practice screen. initArgs builds a TestHelper query from the bundle's query
 * type, and initData runs it on a worker thread. Back on the UI thread, it fills a ViewPager of
 * questions and a six-column answer-sheet grid inside a bottom sheet. Answering or favouriting a
 * page changes the status byte shared by its PageModel and GridModel and updates the counters in
 * testData. It also records the change per page index in questionInfoList, which saveChange hands
 * to the query on back press and when state is saved. PageChangeListener, onGridBind and
 * OptionsBindView all read testData, beforePageIndex and the views set up in initWidget.
 */
package com.talnetor.fireengineer.view.testing;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.ColorTransition;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.FunctionSet;
import com.talnetor.fireengineer.common.GridItemDecoration;
import com.talnetor.fireengineer.common.Model;
import com.talnetor.fireengineer.common.MyApplication;
import com.talnetor.fireengineer.common.RecyclerAdapter;
import com.talnetor.fireengineer.common.ThreadTaskManager;
import com.talnetor.fireengineer.model.ChapterQuery;
import com.talnetor.fireengineer.model.FavoritesQuery;
import com.talnetor.fireengineer.model.HighFrequencyQuery;
import com.talnetor.fireengineer.model.RandomQuery;
import com.talnetor.fireengineer.model.TestHelper;
import com.talnetor.fireengineer.model.WrongQuery;
import com.talnetor.fireengineer.model.ZhentiQuery;

import java.util.ArrayList;
import java.util.List;

public class TestingFragment extends Fragment {
    private TextView correctView;
    private TextView errorView;
    TextView totalView;
    CheckBox favoritesView;
    private ViewPager viewPager;
    private RecyclerView gridView;
    /**
     * Index of the page whose grid cell was last drawn as current; it starts at 0, the pager's
     * first page, and PageChangeListener reads and then replaces it.
     */
    int beforePageIndex;
    private TestHelper databaseHelper;
    /**
     * Pending per-question changes keyed by page index; an answer and a later favourite toggle on
     * the same page share one entry, which each write updates in place.
     */
    private SparseArray<TestHelper.QuestionInfo> questionInfoList = new SparseArray<>();
    RecyclerAdapter<Model.GridModel> gridAdapter;
    /**
     * Null until the worker query in initData returns, and it stays null if the query gives null;
     * the report button checks for that.
     */
    Model.TestData testData;

    private int windowWidth;
    private int windowHeight;
    private int statusBarHeight;
    private boolean aboveVersion23;
    private boolean visibleBanner;

    private BottomSheetBehavior<ConstraintLayout> bottomSheetBehavior;

    /**
     * Sizes and the status bar height fall back to 0 when absent, and the query type falls back to
     * TYPE_WRONG. The four menu-based types throw NullPointerException without the parcelable, so
     * a missing menu fails here rather than inside a query.
     */
    @Override
    protected void initArgs(Bundle bundle) {
        windowWidth = bundle.getInt(Constants.KEY_WINDOW_WIDTH, 0);
        windowHeight = bundle.getInt(Constants.KEY_WINDOW_HEIGHT, 0);
        statusBarHeight = bundle.getInt(Constants.KEY_STATUS_BAR_HEIGHT, 0);
        aboveVersion23 = bundle.getBoolean(Constants.KEY_ABOVE_VERSION, false);
        visibleBanner = bundle.getBoolean(Constants.KEY_VIP_VISIBLE, false);
        int queryType = bundle.getInt(Constants.KEY_QUERY_TYPE, Constants.TYPE_WRONG);
        Model.SecondLevelMenu secondLevelMenu = bundle.getParcelable(Constants.KEY_SECOND_PARCELABLE);
        switch (queryType) {
            case Constants.TYPE_WRONG:
                databaseHelper = new WrongQuery();
                break;
            case Constants.TYPE_FAVORITES:
                databaseHelper = new FavoritesQuery();
                break;
            case Constants.TYPE_HIGH_FREQUENCY:
                if (secondLevelMenu == null)
                    throw new NullPointerException();
                databaseHelper = new HighFrequencyQuery(secondLevelMenu.id, secondLevelMenu.levelId);
                break;
            case Constants.TYPE_CHAPTER:
                if (secondLevelMenu == null)
                    throw new NullPointerException();
                databaseHelper = new ChapterQuery(secondLevelMenu.id, secondLevelMenu.levelId);
                break;
            case Constants.TYPE_ZHENTI:
                if (secondLevelMenu == null)
                    throw new NullPointerException();
                databaseHelper = new ZhentiQuery(secondLevelMenu.id, secondLevelMenu.levelId);
                break;
            case Constants.TYPE_RANDOM:
                if (secondLevelMenu == null)
                    throw new NullPointerException();
                // Only the level id is passed; the menu id is not used for random questions.
                databaseHelper = new RandomQuery(secondLevelMenu.levelId);
                break;
        }
    }

    /**
     * Saves on every back press, even when the press only collapses the answer sheet; returns true
     * just when it collapsed an expanded sheet.
     */
    @Override
    protected boolean onBackPressed() {
        saveChange();
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveChange();
    }

    /**
     * The save runs on a worker thread over a copy of questionInfoList taken here, so the UI
     * thread may go on writing to the SparseArray itself.
     */
    private synchronized void saveChange() {
        SparseArray<TestHelper.QuestionInfo> changes = questionInfoList.clone();
        // Nothing in this class removes entries from questionInfoList, so each save sends every
        // change collected since the screen opened, including ones already sent.
        Runnable runnable = () -> databaseHelper.saveChange(changes);
        ThreadTaskManager.getInstance().execute(runnable);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.testing_layout;
    }

    @Override
    protected void initWidget(View view) {
        View behaviorHeadView = view.findViewById(R.id._behavior_head);
        View shadowBackgroundView = view.findViewById(R.id._shadow_bg);
        favoritesView = view.findViewById(R.id._favorites);
        correctView = view.findViewById(R.id._correct);
        errorView = view.findViewById(R.id._error);
        totalView = view.findViewById(R.id._total_answer);
        viewPager = view.findViewById(R.id._pager);
        gridView = view.findViewById(R.id._grid);

        CollapsingToolbarLayout toolbarLayout = view.findViewById(R.id._collapsing);
        ImageView bannerView = view.findViewById(R.id._banner);
        // The toolbar height, the banner's top margin and the content parent's height each grow by
        // statusBarHeight, so all three shift together under the status bar.
        if (aboveVersion23) {
            //状态栏高度等于半透明状态栏的高度
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbarLayout.getLayoutParams();
            params.height = params.height + statusBarHeight;
            toolbarLayout.setLayoutParams(params);
            //如果不显示广告栏，则没必要去改变
            if (visibleBanner) {
                CollapsingToolbarLayout.LayoutParams bannerParams = (CollapsingToolbarLayout.LayoutParams) bannerView.getLayoutParams();
                bannerParams.topMargin += statusBarHeight;
                bannerView.setLayoutParams(bannerParams);
            }
            View contentParentView = view.findViewById(R.id._content_parent);
            CollapsingToolbarLayout.LayoutParams contentParams = (CollapsingToolbarLayout.LayoutParams) contentParentView.getLayoutParams();
            contentParams.height += statusBarHeight;
            contentParentView.setLayoutParams(contentParams);
        }
        // This runs after the status-bar growth, so with both flags the toolbar ends at its layout
        // height + statusBarHeight - dp2px(80).
        if (!visibleBanner) {
            bannerView.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = toolbarLayout.getLayoutParams();
            params.height -= dp2px(80);
            toolbarLayout.setLayoutParams(params);
        }

        View backIcon = view.findViewById(R.id._back_view);
        backIcon.setOnClickListener(v -> notifyFinish());

        View reportView = view.findViewById(R.id._report);
        // Opens the feedback screen with the current page's question id, put into the fragment's
        // own arguments bundle when there is one (so the arguments keep that key) or into a new
        // bundle.
        reportView.setOnClickListener(v -> {
            int pageIndex = viewPager.getCurrentItem();
            if (testData == null) {
                toast("获取题目ID失败");
                return;
            }
            Model.PageModel model = testData.pageModels.get(pageIndex);
            Bundle bundle = getArguments();
            if (bundle == null)
                bundle = new Bundle();
            bundle.putInt(Constants.KEY_TITLE_ID, model.id);
            notifyOpen(FunctionSet.makeSlideAnimatorTransparent(OPEN_EDIT_FEEDBACK) | Constants.FLAG_STATUS_BAR_BLACK_FOREGROUND, bundle);
        });
        bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id._sliding_menu));
        // Toggles the sheet: only the expanded state collapses, and every other state, such as
        // collapsed, dragging or settling, asks for expanded.
        behaviorHeadView.setOnClickListener(v ->
                bottomSheetBehavior.setState(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED)
        );


        ColorTransition ct = new ColorTransition(Color.TRANSPARENT, Color.parseColor("#22000000"));
        shadowBackgroundView.setOnClickListener(v -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED));
        // setOnClickListener above makes the view clickable, so this call has to come after it to
        // keep the shade from catching taps while the sheet is collapsed.
        shadowBackgroundView.setClickable(false);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The shade takes taps, which collapse the sheet, only while the sheet is fully
                // expanded.
                if (newState == BottomSheetBehavior.STATE_EXPANDED)
                    shadowBackgroundView.setClickable(true);
                else
                    shadowBackgroundView.setClickable(false);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The raw slide offset goes straight to ct.getValue, so the shade's colour follows
                // how far the sheet is open, between the two colours given above.
                if (slideOffset <= 1) {
                    shadowBackgroundView.setBackgroundColor(ct.getValue(slideOffset));
                }
            }
        });
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) gridView.getLayoutParams();
        // The grid takes 70% of the window height, for example 1920 px gives (int) 1344.0 = 1344
        // px.
        layoutParams.height = (int) (windowHeight * 0.7F);
        gridView.setLayoutParams(layoutParams);
        gridView.setLayoutManager(new GridLayoutManager(view.getContext(), 6, RecyclerView.VERTICAL, false));
        // Starts with an empty list; initData adds the grid models once the query returns.
        gridAdapter = new RecyclerAdapter<>(new ArrayList<>(), R.layout.item_grid, getLayoutInflater(), onGridBind);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Draws one answer-sheet cell, numbered from 1. The checks go in order: the pager's current
     * page wins, then no answer-mask bits means unanswered, then the error bit, and otherwise the
     * cell shows as correct.
     */
    private RecyclerAdapter.OnBindView<Model.GridModel> onGridBind = new RecyclerAdapter.OnBindView<Model.GridModel>() {

        @Override
        public void onBind(RecyclerAdapter.Holder holder, List<Model.GridModel> data, int position) {
            Model.GridModel gridModel = data.get(position);
            TextView textView = holder.findView(R.id._tag);
            textView.setText(String.valueOf(position + 1));
            if (position == viewPager.getCurrentItem())
                textView.setBackgroundResource(R.drawable.grid_current_background);
            else if ((gridModel.status & Constants.PAGE_STATUS_ANSWER_MASK) == 0)
                textView.setBackgroundResource(R.drawable.grid_default_background);
            else if ((gridModel.status & Constants.PAGE_STATUS_ERROR) != 0)
                textView.setBackgroundResource(R.drawable.grid_error_background);
            else
                textView.setBackgroundResource(R.drawable.grid_correct_background);
            // The click captures this bind's position; setCurrentItem fires PageChangeListener,
            // which redraws the old and new cells.
            holder.itemView.setOnClickListener(v -> {
                viewPager.setCurrentItem(position);
                totalView.setText(String.format("%s/%s", position + 1, testData.totalQuestion));
            });
        }
    };


    @Override
    protected void initData() {
        // queryData runs on a ThreadTaskManager worker and assigns testData there; all view work
        // is posted back through runUIThread.
        Runnable runnable = () -> {
            testData = databaseHelper.queryData();
            MyApplication.runUIThread(() -> {
                // queryData gives null for an empty set (a wrong or favourite question the bank no
                // longer holds): the screen stays empty.
                if (testData == null) return;
                viewPager.setAdapter(new QuestionPagerAdapter(testData.pageModels));
                // The listener is added after the adapter, and page 0's counter and favourite box
                // are set by hand below rather than through onPageSelected.
                viewPager.addOnPageChangeListener(new PageChangeListener(this));
                // The box has already toggled when this runs, so its checked state is the new
                // favourite state for the current page.
                favoritesView.setOnClickListener(v -> {
                    int pageIndex = viewPager.getCurrentItem();
                    Model.PageModel model = testData.pageModels.get(pageIndex);
                    // bit 8 of the status marks a favorite
                    if (favoritesView.isChecked())
                        model.status |= Constants.PAGE_STATUS_FAVORITES;
                    else if ((model.status & Constants.PAGE_STATUS_FAVORITES) != 0)
                        model.status ^= Constants.PAGE_STATUS_FAVORITES;
                    // Reuses the page's pending entry so fields written by finishChoice, such as
                    // recordId and errorId, stay; only the title, status and favourite id are
                    // overwritten.
                    boolean containKey = questionInfoList.indexOfKey(pageIndex) >= 0;
                    TestHelper.QuestionInfo questionInfo = containKey ? questionInfoList.valueAt(questionInfoList.indexOfKey(pageIndex)) : new TestHelper.QuestionInfo();
                    questionInfo.titleId = model.id;
                    questionInfo.status = model.status;
                    questionInfo.favoritesId = model.favoritesId;
                    if (!containKey)
                        questionInfoList.put(pageIndex, questionInfo);
                });

                totalView.setText(String.format("1/%s", testData.totalQuestion));
                correctView.setText(String.valueOf(testData.correctCount));
                errorView.setText(String.valueOf(testData.errorCount));
                // There is at least one page here.
                if ((testData.pageModels.get(0).status & Constants.PAGE_STATUS_FAVORITES) != 0)
                    favoritesView.setChecked(true);
                GridItemDecoration decoration = new GridItemDecoration(dp2px(18), dp2px(40), windowWidth, testData.gridModels);
                gridView.addItemDecoration(decoration);
                // The grid models are the same objects finishChoice later updates, so cell colours
                // follow each answer.
                gridAdapter.addViewAndRefresh(testData.gridModels);
                // Rebinds every cell once more after 100 ms, so onGridBind reads
                // viewPager.getCurrentItem() again after the pager adapter set above.
                gridView.postDelayed(() -> gridAdapter.notifyItemRangeChanged(0, gridAdapter.getItemCount()), 100L);
            });
        };
        ThreadTaskManager.getInstance().execute(runnable);
    }


    /**
     * Builds one question page per PageModel; instantiateItem returns the page view itself as the
     * key, which is why isViewFromObject compares the two directly.
     */
    class QuestionPagerAdapter extends PagerAdapter {
        private List<Model.PageModel> data;
        /**
         * One decoration instance, adding 15 dp below each option row, is shared by the option
         * lists of every page.
         */
        private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            private int margin = dp2px(15);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = margin;
            }
        };

        QuestionPagerAdapter(List<Model.PageModel> models) {
            data = models;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Inflates a page, shows the explanation at once if the page is already answered, and
         * wires its options list to an OptionsBindView for this position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.answer_layout, container, false);
            Model.PageModel model = data.get(position);
            TextView questionsView = view.findViewById(R.id._questions);
            ImageView questionImageView = view.findViewById(R.id._question_img);
            RecyclerView recyclerView = view.findViewById(R.id._list);
            LinearLayout explainParent = view.findViewById(R.id._explain_parent);
            TextView explainView = view.findViewById(R.id._explain_content);
            ImageView explainImageView = view.findViewById(R.id._explain_img);
            TextView enterButton = view.findViewById(R.id._enter_btn);
            questionsView.setText(model.question);
            if (TextUtils.isEmpty(model.questionImage)) {
                questionImageView.setVisibility(View.GONE);
            } else {
                questionImageView.setVisibility(View.VISIBLE);
                // The image comes from a fixed base URL joined to the model's image name; with no
                // name the view is hidden instead.
                Glide.with(questionImageView).load("http://images.example:8083/fireEngineer/" + model.questionImage).into(questionImageView);
            }
            if ((model.status & Constants.PAGE_STATUS_ANSWERED) != 0) {
                displayExplain(model, explainParent, explainView, explainImageView);
            }
            // Lets OptionsBindView open the explanation after an answer without holding this
            // page's views.
            ExplainDisplayCallback displayCallback = () -> displayExplain(model, explainParent, explainView, explainImageView);
            recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext(), RecyclerView.VERTICAL, false));
            OptionsBindView bindView = new OptionsBindView(displayCallback, position);
            RecyclerAdapter<Model.Options> optionsAdapter = new RecyclerAdapter<>(model.options, R.layout.item_selection, getLayoutInflater(), bindView);
            // The binder and adapter refer to each other, so the adapter is handed to the binder
            // after both exist and before any row is bound.
            bindView.setRecyclerAdapter(optionsAdapter);
            recyclerView.setAdapter(optionsAdapter);
            recyclerView.addItemDecoration(itemDecoration);
            // Single-choice questions are answered by a tap on an option, and answered pages are
            // locked, so neither needs the confirm button.
            if (model.singleChoiceQuestion || (model.status & Constants.PAGE_STATUS_ANSWERED) != 0) {
                enterButton.setVisibility(View.GONE);
            } else {
                enterButton.setVisibility(View.VISIBLE);
                enterButton.setOnClickListener(v -> {
                    boolean selectedStatus = false;
                    boolean isCorrect = true;
                    List<Model.Options> options = model.options;
                    // selectedStatus turns true at the first selected option. isCorrect turns
                    // false at the first selected wrong option, which also ends the loop. For
                    // example, with A correct and B wrong both selected, the loop stops at B with
                    // false.
                    for (int i = 0, len = options.size(); i < len; i++) {
                        Model.Options option = options.get(i);
                        if (!selectedStatus)
                            selectedStatus = option.selected;
                        if (option.selected && !option.correct) {
                            isCorrect = false;
                            break;
                        }
                    }
                    // With nothing selected only a toast is shown and the page stays unanswered;
                    // otherwise the button is hidden so the answer cannot be confirmed twice.
                    if (selectedStatus) {
                        optionsAdapter.notifyItemRangeChanged(0, optionsAdapter.getItemCount());
                        bindView.finishChoice(isCorrect);
                        enterButton.setClickable(false);
                        enterButton.setVisibility(View.GONE);
                    } else
                        toast("请选择后再确认∠( ᐛ 」∠)＿");
                });
            }
            container.addView(view);
            return view;
        }

        /**
         * Each correct-option row is inserted at child index 1, after the first child. Later rows
         * push earlier ones down, so rows appear in reverse order: correctOptions A then B shows B
         * above A.
         */
        private void displayExplain(Model.PageModel model, LinearLayout explainParent, TextView explainView, ImageView explainImageView) {
            explainParent.setVisibility(View.VISIBLE);
            explainView.setText(model.explain);
            if (!TextUtils.isEmpty(model.explainImage))
                Glide.with(explainImageView).load("http://images.example:8083/fireEngineer/" + model.explainImage).into(explainImageView);
            LayoutInflater inflater = getLayoutInflater();
            for (Model.CorrectOptions optionsModel : model.correctOptions) {
                View childView = inflater.inflate(R.layout.item_answer_entry, explainParent, false);
                TextView head = childView.findViewById(R.id._explain_options_head);
                TextView content = childView.findViewById(R.id._explain_options_content);
                head.setText(String.format("%s : ", optionsModel.optionsHead));
                content.setText(optionsModel.content);
                explainParent.addView(childView, 1);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Called by OptionsBindView once a page is answered, so the page shows its explanation.
     */
    interface ExplainDisplayCallback {
        void showExplain();
    }


    /**
     * Binds the option rows of the page at pageIndex and handles the answer. The page's status in
     * testData decides whether rows are locked and coloured by correctness or still take taps.
     */
    private class OptionsBindView extends RecyclerAdapter.OnBindView<Model.Options> {
        private ExplainDisplayCallback explainCallback;
        private int pageIndex;
        private RecyclerAdapter adapter;

        OptionsBindView(ExplainDisplayCallback callback, int pos) {
            pageIndex = pos;
            explainCallback = callback;
        }

        void setRecyclerAdapter(RecyclerAdapter recyclerAdapter) {
            adapter = recyclerAdapter;
        }

        @Override
        public void onBind(RecyclerAdapter.Holder holder, List<Model.Options> data, int position) {
            View bgView = holder.findView(R.id._item_options_bg);
            TextView headView = holder.findView(R.id._item_options_head);
            TextView contentView = holder.findView(R.id._item_options_content);
            RWShapeView shapeView = holder.findView(R.id._small_icon);
            Model.Options model = data.get(position);
            // Letters come from the row position: 0 + 65 is 'A', 1 gives 'B', and so on.
            headView.setText(String.format("%s : ", (char) (position + 65)));
            contentView.setText(model.content);
            if (!model.selected)
                shapeView.setVisibility(View.INVISIBLE);
            // Once answered, every correct option shows the correct background and tick, selected
            // or not; a selected wrong option then gets the error look below.
            if ((testData.pageModels.get(pageIndex).status & Constants.PAGE_STATUS_ANSWERED) != 0 && model.correct) {
                bgView.setBackgroundResource(R.drawable.selection_correct_background);
                shapeView.setVisibility(View.VISIBLE);
                shapeView.setError(false);
            }
            if (model.selected && !model.correct) {
                bgView.setBackgroundResource(R.drawable.selection_error_background);
                shapeView.setVisibility(View.VISIBLE);
                shapeView.setError(true);
            }
            // Answered pages drop the click listener, so options can no longer change, and
            // selected rows keep the colour of their correctness.
            if ((testData.pageModels.get(pageIndex).status & Constants.PAGE_STATUS_ANSWERED) != 0) {
                bgView.setClickable(false);
                bgView.setOnClickListener(null);
                if (model.selected)
                    bgView.setBackgroundResource(!model.correct ? R.drawable.selection_error_background : R.drawable.selection_correct_background);
            } else {
                // The tap toggles selection first. Single-choice pages then answer at once with
                // this option's correctness, while multiple-choice pages only recolour the row
                // until the confirm button is pressed.
                bgView.setOnClickListener(v -> {
                    model.selected = !model.selected;
                    if (testData.pageModels.get(pageIndex).singleChoiceQuestion) {
                        finishChoice(model.correct);
                    } else {
                        bgView.setBackgroundResource(model.selected ? R.drawable.selection_correct_background : R.drawable.selection_default_background);
                    }
                });
            }
        }

        /**
         * Marks the page answered and adjusts the counters by the change in result. A first answer
         * adds one to correct or error. A page answered before that flips result moves one from
         * the old count to the new, and an unchanged result leaves both counts alone. For example,
         * correct 3 and error 2, with a previously wrong page now right, become 4 and 1.
         */
        private void finishChoice(boolean isCorrectAnswer) {
            Model.PageModel model = testData.pageModels.get(pageIndex);
            Model.GridModel gridModel = testData.gridModels.get(pageIndex);
            model.status = (byte) (model.status | Constants.PAGE_STATUS_ANSWERED);
            if (isCorrectAnswer) {
                if ((model.status & Constants.PAGE_STATUS_BEFORE_ANSWERED) != 0 && (model.status & Constants.PAGE_STATUS_ERROR) != 0) {
                    correctView.setText(String.valueOf(++testData.correctCount));
                    errorView.setText(String.valueOf(--testData.errorCount));
                    // XOR clears the bit here because this branch has just checked that it is set.
                    model.status ^= Constants.PAGE_STATUS_ERROR;
                } else if ((model.status & Constants.PAGE_STATUS_BEFORE_ANSWERED) == 0)
                    correctView.setText(String.valueOf(++testData.correctCount));
            } else {
                if (((model.status & Constants.PAGE_STATUS_BEFORE_ANSWERED) != 0) && (model.status & Constants.PAGE_STATUS_ERROR) == 0) {
                    errorView.setText(String.valueOf(++testData.errorCount));
                    correctView.setText(String.valueOf(--testData.correctCount));
                } else if ((model.status & Constants.PAGE_STATUS_BEFORE_ANSWERED) == 0)
                    errorView.setText(String.valueOf(++testData.errorCount));
                // The error bit is set on every wrong answer, whatever the earlier result was.
                model.status |= Constants.PAGE_STATUS_ERROR;
            }
            // The grid cell copies the page's status so it picks the matching background when
            // redrawn.
            gridModel.status = model.status;
            gridAdapter.notifyItemChanged(pageIndex);
            // Rebinds every option row so the answered-state colours and the lock apply at once.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            explainCallback.showExplain();
            boolean containKey = questionInfoList.indexOfKey(pageIndex) >= 0;
            TestHelper.QuestionInfo questionInfo = containKey ? questionInfoList.get(pageIndex) : new TestHelper.QuestionInfo();
            questionInfo.status = model.status;
            questionInfo.titleId = model.id;
            questionInfo.recordId = model.recordId;
            questionInfo.favoritesId = model.favoritesId;
            // The error id and the error-correct counter go along with either result, so right
            // answers count towards removing the question from t_wrong.
            questionInfo.errorId = model.errorId;
            questionInfo.tErrorCorrectCount = model.tErrorCorrectCount;
            if (!containKey)
                questionInfoList.put(pageIndex, questionInfo);

        }
    }
}
