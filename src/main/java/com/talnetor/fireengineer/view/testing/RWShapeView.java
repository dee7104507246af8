/*
 * Draws a check mark or a cross, optionally inside a circle, in the largest square that fits
 * within the view's padding. The constructor reads stroke width, mark type, circle visibility and
 * colour from XML attributes into the shared paint. onDraw rebuilds the path from the current size
 * on every pass. setError switches the mark and its colour and requests a redraw.
 */
package com.talnetor.fireengineer.view.testing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talnetor.fireengineer.R;

/**
 * <p>绘制对勾或叉号的视图,可带圆圈背景<p>
 */
public class RWShapeView extends View {

    /**
     * Shared by the circle and the mark; the constructor sets all of its stroke properties, and
     * afterwards only setError changes its colour.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws and cleared at the start of each onDraw so that earlier segments are not
     * stroked again.
     */
    private Path mPath;

    /**
     * 是对还是错
     * error 是错 right 是对
     */
    private boolean error;
    /**
     * 隐藏背景,即圆圈
     */
    private boolean invisibleCircle;

    public RWShapeView(Context context) {
        this(context, null);
    }

    public RWShapeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RWShapeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RWShapeView);
            float lineWidth = typedArray.getDimension(R.styleable.RWShapeView_rwLineWidth, 5.0F);
            error = typedArray.getBoolean(R.styleable.RWShapeView_rwError, false);
            invisibleCircle = typedArray.getBoolean(R.styleable.RWShapeView_rwNoCircle, false);
            // Integer.MAX_VALUE is the default so the code can tell that no colour attribute was
            // given and fall back to the colour matching the mark type.
            int color = typedArray.getColor(R.styleable.RWShapeView_rwColor, Integer.MAX_VALUE);
            if (Integer.MAX_VALUE == color) {
                mPaint.setColor(Color.parseColor(error ? "#D81B60" : "#347FEF"));
            } else {
                mPaint.setColor(color);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(lineWidth);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            typedArray.recycle();
        } else {
            // Without attrs the circle and mark are stroked in gray.
            mPaint.setColor(Color.parseColor("#888888"));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(5.0F);
        }
        mPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        int startDrawPoint = getPaddingLeft();
        // Side of the square drawing area, the smaller of the padded width and height; for
        // example, 100x60 with no padding gives 60.
        int controlLen = Math.min(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        //左内边距为0时,图形靠右对齐
        if (startDrawPoint == 0 && controlLen < getMeasuredWidth()){
            // With width 100, side 60 and no padding, drawing starts at 100-60-3 = 37, so the
            // square spans 37 to 97.
            startDrawPoint = getMeasuredWidth() - controlLen - 3 - getPaddingRight();
        }
        if (!invisibleCircle){
            canvas.drawOval(new RectF(startDrawPoint, getPaddingTop(), startDrawPoint + controlLen, getPaddingTop() + controlLen), mPaint);
        }
        if (error){//绘制错
            // The cross covers the middle 35% of the square; for side 60 both strokes run between
            // 19.5 and 40.5 on each axis.
            float leftRange = 0.325F * controlLen;
            float rightRange = 0.675F * controlLen;
            mPath.moveTo(startDrawPoint + leftRange, getPaddingTop() + leftRange);
            mPath.lineTo(startDrawPoint + rightRange, getPaddingTop() + rightRange);
            mPath.moveTo(startDrawPoint + leftRange, getPaddingTop() + rightRange);
            mPath.lineTo(startDrawPoint + rightRange, getPaddingTop() + leftRange);
            canvas.drawPath(mPath, mPaint);
        }else {//绘制对
            // The check starts a quarter of the way across at mid-height, drops 17.5% of the side
            // diagonally, then rises to 75% across and 35% down; for side 60 the points are
            // (15,30), (25.5,40.5) and (45,21) relative to the square.
            float x2 = 0.175F * 1F * controlLen;
            int center = (controlLen >> 1) + getPaddingTop();
            float x3 = 0.75F * controlLen;
            float y3 = 0.35F * controlLen;
            mPath.moveTo((controlLen >> 2) + startDrawPoint, center);
            mPath.lineTo((controlLen >> 2) + startDrawPoint + x2, center + x2);
            mPath.lineTo(x3 + startDrawPoint, y3 + getPaddingTop());
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * 设置对或者错并且会重绘
     * @param error true 为错, false 为对
     */
    public void setError(boolean error){
        this.error = error;
        // Replaces any colour set from XML with the default for the new mark type.
        mPaint.setColor(Color.parseColor(error ? "#D81B60" : "#347FEF"));
        invalidate();
    }
}
