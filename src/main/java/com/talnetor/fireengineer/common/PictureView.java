/*
 * Shows one child view that grows from a caller-given rectangle into a full-width square centred
 * in the window, then lets the user drag it vertically to dismiss it or snap it back. setBundle
 * fills in the bundle's target rectangle and arms the opening animation, which onLayout posts
 * once. FrameAnimation then lays out child 0 frame by frame and moves the background between two
 * colors. Touch events move the child directly and shade the background by drag distance. On
 * release a new FrameAnimation either returns the child to its start rectangle and hides the view,
 * or restores the centred square.
 */
package com.talnetor.fireengineer.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnetor.fireengineer.R;

public class PictureView extends ViewGroup {

    /**
     * Geometry from setBundle; its to* fields hold the resting square that drags are measured
     * from.
     */
    private ImageBundle bundle;
    /**
     * Y of the last ACTION_DOWN, so MOVE offsets are relative to where the finger landed.
     */
    private float downY;
    /**
     * Fixed drag transition: step 0 gives opaque black, step 1 gives black with alpha 0x22.
     */
    private ColorTransition dragColorTransition;
    private ColorTransition backgroundColorTransition;
    /**
     * Distance from the square's resting top to the window bottom, set in setBundle and used to
     * scale drag progress; windowHeight 1920 and windowWidth 1080 give toTop 420 and diffViewTop
     * 1500.
     */
    private int diffViewTop;
    /**
     * Makes onLayout start the opening animation once per setBundle.
     */
    private boolean opened;

    public PictureView(Context context) {
        this(context, null);
    }

    public PictureView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * The start background color defaults to transparent and the end color to opaque black.
     */
    public PictureView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray a = null;
        int startColor, endColor;
        try {
            a = context.obtainStyledAttributes(attributeSet, R.styleable.PictureView);
            startColor = a.getColor(R.styleable.PictureView_pvStartColor, Color.parseColor("#00000000"));
            endColor = a.getColor(R.styleable.PictureView_pvEndColor, Color.parseColor("#FF000000"));
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
        backgroundColorTransition = new ColorTransition(startColor, endColor);
        dragColorTransition = new ColorTransition(Color.parseColor("#FF000000"), Color.parseColor("#22000000"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (bundle == null || opened) return;
        // The view needs at least one child; only index 0 is positioned.
        View view = getChildAt(0);
        // The opening animation is posted on the first layout pass after setBundle only, so a
        // later pass does not restart it.
        opened = true;
        post(new FrameAnimation(view, bundle,backgroundColorTransition));
    }

    /**
     * Callers fill windowWidth, windowHeight, duration and the from* start rectangle; the
     * package-private to* end rectangle is written by setBundle or by the release bundles in
     * onTouchEvent. By default colors change and the view stays visible at the end.
     */
    public static class ImageBundle {
        public int windowWidth, windowHeight;
        public int duration;
        public int fromLeft, fromTop, fromRight, fromBottom;
        int toLeft, toTop, toRight, toBottom;

        private boolean dismiss = false;
        private boolean changeColor = true;

        void setDismiss(boolean dismiss) {
            this.dismiss = dismiss;
        }

        public boolean getDismiss() {
            return dismiss;
        }

        public boolean isChangeColor() {
            return changeColor;
        }

        public void setChangeColor(boolean changeColor) {
            this.changeColor = changeColor;
        }
    }

    /**
     * Reposts itself every 16 ms on this view, moving the child linearly from the from* rectangle
     * to the to* rectangle and, when the bundle allows, setting this view's background from ct.
     */
    public class FrameAnimation implements Runnable {
        private final int delayMillis = 16;
        private View view;
        private ImageBundle bundle;
        private int count;
        private ColorTransition ct;

        FrameAnimation(View view, ImageBundle bundle, ColorTransition ct) {
            this.view = view;
            // Starting one frame in means the first run already shows progress 16/duration.
            this.count = bundle.duration - delayMillis;
            this.bundle = bundle;
            this.ct = ct;
        }

        @Override
        public void run() {
            // With duration 200, count starts at 184 and step is 0.08, then 0.16 and so on. At
            // count 8 step is 0.96; the next run sees count -8, clamps 208/200 to 1 and draws the
            // exact end rectangle. With duration 0 the float division gives infinity, clamped to
            // 1, so one frame is drawn.
            float step = (bundle.duration - count) * 1.0f / bundle.duration;
            step = step > 1 ? 1 : step;
            int curLeft = (int) (bundle.fromLeft + (bundle.toLeft - bundle.fromLeft) * step);
            int curTop = (int) (bundle.fromTop + (bundle.toTop - bundle.fromTop) * step);
            int curRight = (int) (bundle.fromRight + (bundle.toRight - bundle.fromRight) * step);
            int curBottom = (int) (bundle.fromBottom + (bundle.toBottom - bundle.fromBottom) * step);
            view.layout(curLeft, curTop, curRight, curBottom);
            if (bundle.isChangeColor()) {
                setBackgroundColor(ct.getValue(step));
            }
            count -= delayMillis;
            // Runs until the time budget is spent and the step-1 frame has been drawn, so the
            // child always ends on its target.
            if (count >= 0 || step < 1) {
                postDelayed(this, delayMillis);
            } else {
                // A dismissing animation hides the whole view, clears the background and collapses
                // the child.
                if (bundle.getDismiss()) {
                    setVisibility(View.GONE);
                    setBackgroundColor(Color.TRANSPARENT);
                    reset();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = event.getY();
                float progress = moveY - downY;
                // The child keeps the resting square's size and shifts by the raw finger offset,
                // up or down.
                int curTop = (int) (bundle.toTop + progress);
                int curBottom = (int) (bundle.toBottom + progress);
                View view = getChildAt(0);
                view.layout(0, curTop, bundle.windowWidth, curBottom);
                if (moveY > downY) {
                    // change equals curTop - toTop because diffViewTop is windowHeight - toTop;
                    // with the numbers above, a 300 px downward drag gives step 0.2. Upward drags
                    // leave the background unchanged.
                    float change = diffViewTop - (bundle.windowHeight - curTop);
                    float step = change * 1.0f / diffViewTop;
                    setBackgroundColor(dragColorTransition.getValue(step));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The threshold is a quarter of the width below the resting top: with 1920 by 1080
                // it is top 690, a 270 px downward drag.
                if (getChildAt(0).getTop() > (bundle.windowHeight >> 1) - (bundle.windowWidth >> 2)) {
                    // This local shadows the field, so this.bundle is the opening geometry: the
                    // child flies back to its original from* rectangle in 200 ms, fading from the
                    // current drag color to transparent, and the view is then hidden.
                    ImageBundle bundle = new ImageBundle();
                    bundle.fromLeft = 0;
                    bundle.fromTop = getChildAt(0).getTop();
                    bundle.fromRight = this.bundle.windowWidth;
                    bundle.fromBottom = bundle.fromTop + this.bundle.windowWidth;
                    bundle.toLeft = this.bundle.fromLeft;
                    bundle.toTop = this.bundle.fromTop;
                    bundle.toRight = this.bundle.fromRight;
                    bundle.toBottom = this.bundle.fromBottom;
                    bundle.duration = 200;
                    bundle.setDismiss(true);
                    float releaseProgress = (diffViewTop - (this.bundle.windowHeight - getChildAt(0).getTop())) * 1.0f / diffViewTop;
                    int color = dragColorTransition.getValue(releaseProgress);
                    post(new FrameAnimation(getChildAt(0), bundle, new ColorTransition(color, Color.parseColor("#00000000"))));
                } else {
                    ImageBundle bundle = new ImageBundle();
                    bundle.fromLeft = 0;
                    bundle.fromTop = getChildAt(0).getTop();
                    bundle.fromRight = this.bundle.windowWidth;
                    bundle.fromBottom = bundle.fromTop + this.bundle.windowWidth;
                    // targetTop equals the resting toTop, so the child returns to the centred
                    // square in 100 ms.
                    int targetTop = this.bundle.windowHeight - diffViewTop;
                    bundle.toLeft = 0;
                    bundle.toTop = targetTop;
                    bundle.toRight = this.bundle.windowWidth;
                    bundle.toBottom = targetTop + this.bundle.windowWidth;
                    bundle.duration = 100;
                    // Only a release below the resting top fades back toward opaque black; a
                    // release above it keeps the current background.
                    bundle.setChangeColor(bundle.fromTop > this.bundle.toTop);
                    float releaseProgress = (diffViewTop - (this.bundle.windowHeight - getChildAt(0).getTop())) * 1.0f / diffViewTop;
                    int color = dragColorTransition.getValue(releaseProgress);
                    post(new FrameAnimation(getChildAt(0), bundle, new ColorTransition(color, Color.parseColor("#FF000000"))));
                }
                break;
            default:
                // Any other action is reported as a click.
                performClick();
                break;
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Mutates the passed bundle: the target is a windowWidth square centred vertically, so 1920 by
     * 1080 gives top 420 and bottom 1500. The opening animation starts on the next onLayout,
     * because this method does not request a layout.
     */
    public void setBundle(ImageBundle bundle) {
        bundle.toLeft = 0;
        bundle.toRight = bundle.windowWidth;
        int h = bundle.windowHeight >> 1;
        int w = bundle.windowWidth >> 1;
        bundle.toTop = h - w;
        bundle.toBottom = h + w;
        this.bundle = bundle;
        opened = false;
        diffViewTop = this.bundle.windowHeight - bundle.toTop;
    }

    public void reset() {
        View view = getChildAt(0);
        // A zero-size layout keeps the child unseen until another animation lays it out.
        view.layout(0, 0, 0, 0);
    }
}
