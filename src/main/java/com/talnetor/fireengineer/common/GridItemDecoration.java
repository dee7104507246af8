/*
 * Lays out a six-column grid whose items are grouped by runs of equal tag, and draws a label band
 * above each group plus a band pinned to the top. The constructor scans the list once and fills
 * three lookup tables. getItemOffsets reads these tables to install a span-size rule that ends
 * each group but the last on a full row, and to set per-item margins. onDraw and onDrawOver paint
 * the bands into the space those margins leave.
 */
package com.talnetor.fireengineer.common;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.view.View;

import com.talnetor.fireengineer.R;

import java.util.List;
import java.util.TreeSet;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Maps the last position of each group except the final one to the spans it takes, so its row
     * fills up and the next group starts on a new row.
     */
    private SparseIntArray groupFootSpans = new SparseIntArray(); //group数据集
    /**
     * Maps each position from 1 on to the first position of its group; position 0 is never stored,
     * and get() falls back to 0 for it.
     */
    private SparseIntArray groupStarts = new SparseIntArray(); //偏移量数据集
    /**
     * Positions in the first row of each group, at most six items; these get the tall top margin
     * and a label band.
     */
    private TreeSet<Integer> headPaddingSet = new TreeSet<>(); //标签数据集

    private TextPaint mTextPaint;
    private Paint mPaint;
    private GridLayoutManager.SpanSizeLookup sizeLookup;

    private final int defaultMargin;  //默认边距
    private final int tagMargin; //标签条目边距
    private final int windowWidth; // 窗口真实宽度

    private List<Model.GridModel> gridModels;
    private int totalCount;
    /**
     * Example: a final group starting at 10 in a list of 15 gives 5, so positions 10 to 14 get a
     * bottom margin; if the final group fills whole rows this is 0 and no position qualifies.
     */
    private int bottomCount; //列表条目尾部不足6个条目

    /**
     * The tables are built here only once, while labels are later read from the kept list, so
     * later changes to the list do not reach the tables.
     */
    public GridItemDecoration(int defaultMargin, int tagMargin, int windowWidth, List<Model.GridModel> gridModels) {
        this.defaultMargin = defaultMargin;
        this.tagMargin = tagMargin;
        this.windowWidth = windowWidth;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(ContextCompat.getColor(MyApplication.sContext, R.color.defaultBackgroundLightColor));

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        this.gridModels = gridModels;
        totalCount = gridModels.size();
        final int size = gridModels.size();
        TreeSet<Integer> startSet = new TreeSet<>();

        // Position 0 always opens the first group and its first row.
        startSet.add(0);
        headPaddingSet.add(0);

        //标记第一组首行的条目(最多6个)
        for (int i = 1; i < 6; i++) {
            //防止出现边界的情况(防止出现只有一个条目的特殊情况)
            if (i >= size) {
                break;
            }

            String first = gridModels.get(i - 1).tag;
            String second = gridModels.get(i).tag;

            if (!first.equals(second)) { //判断当前条目和上一条目的标签项是否属于同一组
                break;
            }
            headPaddingSet.add(i);
        }

        // For each later position, a tag change closes the previous group and opens a new one,
        // then the current group start is recorded.
        for (int current = 1; current < size; current++) {
            String currentTag = gridModels.get(current).tag;
            String preTag = gridModels.get(current - 1).tag;

            if (!currentTag.equals(preTag) && startSet.size() > 0) {
                //得到跟在条目尾部的footSpan(current - 1 为group尾的position)
                int footSpan = 6 - (((current - 1) - startSet.last())) % 6;
                // Example: a group starting at 0 whose last item is 7 sits in column 1 and gets 6
                // - 7 % 6 = 5 spans; a group of exactly six items ends at 5 with 6 - 5 = 1.
                groupFootSpans.put(current - 1, footSpan);
            }

            // A tag change starts a new group: its start is recorded and its first row marked
            // below.
            if (!headPaddingSet.contains(current) && !currentTag.equals(preTag)) {
                startSet.add(current);

                // Marks up to six positions from the start, stopping at the list end or before the
                // first item with another tag.
                for (int i = 0; i < 6; i++) {
                    int index = current + i;

                    headPaddingSet.add(index); // 标记新组首行的条目

                    if (index >= size - 1) {  //过滤尾部边界的情况
                        break;
                    }

                    if (!currentTag.equals(gridModels.get(index + 1).tag)) {
                        break;
                    }
                }
            }
            // Read after any new start for current was added, so a group's first item maps to
            // itself.
            groupStarts.put(current, startSet.last()); //记录条目所在组的起始位置
        }
        //计算尾部不足6个条目数量
        bottomCount = (totalCount - startSet.last()) % 6;
    }


    /**
     * Sets margins from the constructor's tables, and returns without setting any while the list
     * has no children.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();

        if (childCount <= 0) {
            return;
        }

        // The span rule is installed on the first call only; it gives group-end items their stored
        // span and all others 1. The layout manager must be a GridLayoutManager or the cast fails,
        // and a missing one throws.
        if (sizeLookup == null) {
            sizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int index = groupFootSpans.indexOfKey(position);
                    if (index >= 0) {
                        return groupFootSpans.valueAt(index);
                    }

                    return 1;
                }
            };

            GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.setSpanSizeLookup(sizeLookup);
            } else {
                throw new NullPointerException();
            }
        }

        final int position = parent.getChildAdapterPosition(view);
        final int groupStartPosition = groupStarts.get(position);
        final int indexInGroup = position - groupStartPosition;
        // Column counts within the group, not the grid; because each earlier group ends by filling
        // its row, every group starts in column 0.
        final int column = indexInGroup % 6;
        //标签顶边距影响(只有是标签条目属性受影响)
        if (headPaddingSet.contains(position)) {
            outRect.top = tagMargin;
        } else {
            outRect.top = defaultMargin;
        }

        //通用左侧边距
        outRect.left = defaultMargin - (column * defaultMargin / 6);
        //组尾条目，按占据的span数补齐右边距
        int index = groupFootSpans.indexOfKey(position);
        // Left is m - c*m/6 and a plain right is (m + c*m)/6, so with m = 12 the columns get
        // left/right 12/2, 10/4 up to 2/12. Neighbours then always leave a 12 gap, and every cell
        // loses 14, which keeps the widths equal. A group end spanning s cells keeps one cell's
        // content width, (W - 7m)/6, and pads the rest: with W = 1080 and s = 5 its right is 60 +
        // 166*4 = 724.
        if (index >= 0) {
            int spanCount = groupFootSpans.valueAt(index);
            outRect.right = defaultMargin * spanCount + (windowWidth - defaultMargin * 7) / 6 * (spanCount - 1);
        } else {
            //普通item
            outRect.right = (defaultMargin + column * defaultMargin) / 6;
        }

        //需要在该条目底部部添加边框(防止尾部条目缺少边框)
        if (totalCount - bottomCount <= position) {
            outRect.bottom = defaultMargin;
        }
    }

    /**
     * Each visible item of a group's first row paints the same full-width band inside its top
     * margin, leaving 10 pixels free at both ends, with the group's label in it.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            int curPosition = parent.getChildAdapterPosition(view);

            if (headPaddingSet.contains(curPosition)) {
                final int startV = view.getTop() - tagMargin + 10;
                final int endV = view.getTop() - 10;
                final int heightV = endV - startV;

                c.drawRect(new RectF(0, startV, windowWidth, endV), mPaint);

                // Text height is 55% of the band: with tagMargin 80 the band is 60 high and the
                // size is 60 - 27 = 33.
                mTextPaint.setTextSize(heightV - (int) (heightV * 0.45f));
                mTextPaint.setColor(Color.parseColor("#7C7C7C"));
                // Subtracting the middle of the font's top and bottom from the band centre puts
                // the text's vertical centre on that centre.
                Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
                float fontHeight = metrics.top / 2f + metrics.bottom / 2f;
                int baseHeight = (int) (startV + (heightV >> 1) - fontHeight);

                c.drawText(gridModels.get(curPosition).tag, defaultMargin, baseHeight, mTextPaint);
            }
        }
    }

    /**
     * Paints a band from the top of the list, labelled with the tag of the first visible child.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        if (childCount <= 0) {
            return;
        }

        View view = parent.getChildAt(0);
        int curPosition = parent.getChildAdapterPosition(view);
        String tagStr = gridModels.get(curPosition).tag;

        final int startV = 0;
        int endV = startV + tagMargin - 20;
        // Same band height and text size as the bands in onDraw, both from tagMargin - 20.
        final int textSize = tagMargin - 20 - (int) ((tagMargin - 20) * 0.45f);

        //检查当前是否处于下各组
        final int nextGroupCount = 7;
        int endIndex;

        // Looks at the six positions after the first visible one. If one has another tag, the
        // band's bottom is pulled up to 10 below the first child's bottom, so the band shrinks as
        // that child scrolls away. The check is skipped when fewer than eight positions follow.
        if ((endIndex = curPosition + nextGroupCount) < totalCount - 1) {
            for (int i = curPosition + 1; i < endIndex; i++) {
                String tag = gridModels.get(i).tag;

                if (!tagStr.equals(tag)) {
                    //与下一组共存在一屏，下一组临近
                    int last = view.getBottom() + 10;
                    if (last < endV) {
                        endV = last;
                    }
                    break;
                }
            }
        }

        c.drawRect(new RectF(0, startV, windowWidth, endV), mPaint);

        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.parseColor("#7C7C7C"));

        float fontHeight = (metrics.top / 2) + (metrics.bottom / 2);
        int baseLine = (int) (startV + ((endV - startV) >> 1) - fontHeight);
        c.drawText(tagStr, defaultMargin, baseLine, mTextPaint);
    }
}
