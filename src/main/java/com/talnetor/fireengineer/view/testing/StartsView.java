/*
 * Strokes a vertical and a horizontal line through the middle of the largest square that fits
 * inside the padding, plus one diagonal from the top middle, with coordinates measured from the
 * view's top-left corner.
 */
package com.talnetor.fireengineer.view.testing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talnetor.fireengineer.R;

public class StartsView extends View {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mPath;

    public StartsView(Context context) {
        this(context, null);
    }

    public StartsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(ContextCompat.getColor(context, R.color.dialogButtonColor));
        mPaint.setStyle(Paint.Style.STROKE);
        mPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int controlLen = Math.min(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        // For side 100 the diagonal runs from (50,0) by (50,40) to (100,40).
        mPath.moveTo(controlLen >> 1,0);
        mPath.rLineTo(controlLen >> 1, (controlLen >> 1) * 0.8F);

        // drawPath uses the paint as it is at call time, so the whole path, diagonal included, is
        // stroked in this colour instead of the one set in the constructor.
        mPaint.setColor(Color.RED);
        mPath.moveTo(controlLen >> 1, 0);
        mPath.lineTo(controlLen >> 1, controlLen);
        mPath.moveTo(0, controlLen >> 1);
        mPath.lineTo(controlLen,  controlLen >> 1);
        canvas.drawPath(mPath, mPaint);
    }
}
