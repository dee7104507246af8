/*
 * Keeps a stack of fragment pages, each in its own full-size FrameLayout child, with the last
 * child as the visible top page. addFragment adds a container and commits the fragment into it;
 * from the second page on it picks enter and exit Offsets and sets invokeAnimator, and the next
 * onLayout posts one Animator for the top view and one for the view below. A pop via
 * interceptBackPressed and removeFragment posts the reverse pair, and the animator flagged
 * removeView drops the top fragment and its container when it ends. fragmentList must stay
 * parallel to the children, and the running flag with runningAnimators blocks new pushes and pops
 * until both animators of a pair finish. With more than three children the page third from the top
 * is hidden on push and shown on pop, which needs setFragmentManager first.
 */
package com.talnetor.fireengineer.common;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talnetor.fireengineer.R;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class StackLayout extends ViewGroup {

    /**
     * Fragments in the same order as the container children, so the last entry belongs to the top
     * child; a finishing pop animation removes the last entry.
     */
    private LinkedList<Fragment> fragmentList;

    /**
     * Enter and exit offsets of the latest push, set by addFragment and read by the next onLayout;
     * inOffset also carries the fragment that gets initData when its animation ends.
     */
    private Offsets inOffset;
    private Offsets outOffset;
    /**
     * Set by a push so that the next onLayout starts the animation instead of only laying out the
     * top child.
     */
    private boolean invokeAnimator;
    /**
     * True from the moment a pair of animators is posted until the last of them finishes;
     * runningAnimators counts animators constructed but not yet finished.
     */
    private boolean running;
    private int runningAnimators;
    private FragmentManager fragmentManager;

    /**
     * Animation length in milliseconds, stepped by Animator in 16 ms frames.
     */
    public static final int duration = 165;
    /**
     * The three animation flags use bits 28 to 30 and FLAG_ANIMATOR_FILTER is their union, so
     * other bits of a caller's flag are ignored when choosing the animation; for example
     * FLAG_SLIDE_ANIMATOR | 5 masks to FLAG_SLIDE_ANIMATOR.
     */
    public static final int FLAG_ANIMATOR_FILTER = 0b01110000000000000000000000000000;
    public static final int FLAG_SCALE_ANIMATOR = 0b01000000000000000000000000000000;
    public static final int FLAG_SLIDE_ANIMATOR = 0b00100000000000000000000000000000;
    public static final int FLAG_TRANSLATION_ANIMATOR = 0b00010000000000000000000000000000;

    /**
     * isCoolDown stays true for one second after a back press is deferred; pendingExecution marks
     * that deferred press until getPendingStatus reads and clears it.
     */
    private boolean isCoolDown;
    private boolean pendingExecution;

    public StackLayout(Context context) {
        this(context, null);
    }

    public StackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StackLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fragmentList = new LinkedList<>();
    }

    /**
     * Each child is measured at exactly the size given by the parent specs, so every page fills
     * the layout whatever its own layout params say.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With more than one child, a pending push starts its animators once, and running makes
        // later layout passes return early so they do not move views mid-animation.
        if (getChildCount() > 1) {
            if (invokeAnimator) {
                if (running) {
                    return;
                }
                final View topView = getChildAt(getChildCount() - 1);
                final View belowView = getChildAt(getChildCount() - 2);
                // Hides the fragment third from the top so at most two pages are drawn; the two
                // popped entries are put back in order, leaving fragmentList as it was.
                if (fragmentManager != null && getChildCount() > 3) {
                    Fragment pendingRemoveFragment = fragmentList.removeLast();
                    Fragment fragment = fragmentList.removeLast();
                    Fragment subFragment = fragmentList.getLast();
                    fragmentManager.beginTransaction().hide(subFragment).commitNow();
                    fragmentList.add(fragment);
                    fragmentList.add(pendingRemoveFragment);
                }
                // Posted rather than run here, so the first frame is applied after this layout
                // pass.
                post(new Animator(topView, inOffset));
                post(new Animator(belowView, outOffset));
                running = true;
                invokeAnimator = false;
            } else {
                // Only the top child is laid out; lower children keep the bounds or scale their
                // last animation left them at.
                getChildAt(getChildCount() - 1).layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
        } else {
            // A single child is the home page: it fills the layout and running is reset.
            getChildAt(0).layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            running = false;
        }
    }

    /**
     * Ignored while an animation runs. The container is added and the fragment committed with
     * commitNow so its view exists before any animation; a fragment that is already added is
     * removed in the same transaction first. The first page gets initData at once with no
     * animation, later pages when their enter animation ends.
     */
    public void addFragment(final Fragment fragment, FragmentManager fragmentManager, int flag) {
        if (running) {
            return;
        }
        FrameLayout container = new FrameLayout(getContext());
        container.setBackgroundResource(R.color.white);
        // consume clicks so the pages underneath do not receive them
        container.setOnClickListener(v -> {
        });
        addView(container);
        // The transaction finds the container by this id, which is distinct from the other ids
        // this class hands out until the counter wraps.
        int id = generateId();
        container.setId(id);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment.isAdded()) transaction.remove(fragment);
        transaction.add(id, fragment);
        transaction.commitNow();
        fragmentList.add(fragment);
        if (getChildCount() == 1) {
            fragment.initData();
            return;
        }
        // Uses the size from the last measure pass. Example with FLAG_SLIDE_ANIMATOR, w = 1080 and
        // h = 1920: the new page moves from left 1080..2160 to 0..1080, and the page below from
        // 0..1080 to -540..540, half a width.
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Throws IllegalArgumentException when the masked bits are not exactly one of the three
        // animation flags.
        switch (flag & FLAG_ANIMATOR_FILTER) {
            default:
                throw new IllegalArgumentException();
            case FLAG_TRANSLATION_ANIMATOR: {
                // The new page rises from one height below, top h to 0, while the page below
                // shrinks to 0.9 in place instead of moving.
                inOffset = new Offsets(0, h, w, h << 1, 0, 0, w, h, StackLayout.duration);
                outOffset = new Offsets();
                outOffset.isScale = true;
                outOffset.fromScaleX = 1f;
                outOffset.fromScaleY = 1f;
                outOffset.toScaleX = 0.9f;
                outOffset.toScaleY = 0.9f;
                outOffset.duration = StackLayout.duration;
                break;
            }
            case FLAG_SLIDE_ANIMATOR: {
                inOffset = new Offsets(w, 0, w << 1, h, 0, 0, w, h, StackLayout.duration);
                outOffset = new Offsets(0, 0, w, h, -(w >> 1), 0, w >> 1, h, StackLayout.duration);
                break;
            }
            case FLAG_SCALE_ANIMATOR: {
                // The new page enters from the right as in slide mode, while the page below
                // shrinks to 0.9 as in translation mode.
                inOffset = new Offsets(w, 0, w << 1, h, 0, 0, w, h, StackLayout.duration);
                outOffset = new Offsets();
                outOffset.isScale = true;
                outOffset.fromScaleX = 1f;
                outOffset.fromScaleY = 1f;
                outOffset.toScaleX = 0.9f;
                outOffset.toScaleY = 0.9f;
                outOffset.duration = StackLayout.duration;
                break;
            }
        }
        // The whole flag is kept on the container so removeFragment can play the reverse of the
        // same animation.
        container.setTag(flag);
        invokeAnimator = true;
        inOffset.fragment = fragment;
    }

    /**
     * Returns 0 when nothing is popped: during an animation or cool-down, when only the home page
     * is left, or when the top fragment's onBackPressed returns true. A press during an animation
     * may be stored by setPendingExecution and replayed later; otherwise the result is the popped
     * page's flag tag.
     */
    public int interceptBackPressed() {
        if (running || isCoolDown) {
            setPendingExecution();
            return 0;
        }
        Fragment fragment = fragmentList.getLast();
        if (getChildCount() == 1 || fragment.onBackPressed()) {
            return 0;
        }
        return removeFragment();
    }

    /**
     * Reverses the push: the fragment third from the top is shown again, offsets are chosen from
     * the top container's tag, and both animators are posted at once without waiting for a layout
     * pass. Needs at least two children.
     */
    private int removeFragment() {
        if (fragmentManager != null && getChildCount() > 3) {
            Fragment pendingRemoveFragment = fragmentList.removeLast();
            Fragment fragment = fragmentList.removeLast();
            Fragment subFragment = fragmentList.getLast();
            fragmentManager.beginTransaction().show(subFragment).commitNow();
            fragmentList.add(fragment);
            fragmentList.add(pendingRemoveFragment);
        }
        int tag = (int) getChildAt(getChildCount() - 1).getTag();
        Offsets invokeOffset;
        Offsets nextInOffset;
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        switch (tag & FLAG_ANIMATOR_FILTER) {
            default:
                throw new IllegalArgumentException();
            case FLAG_TRANSLATION_ANIMATOR: {
                // The top page slides down by one height, 0..h to h..2h, and is removed at the
                // end; the page below grows from 0.9 back to 1.
                invokeOffset = new Offsets(0, 0, w, h, 0, h, w, h << 1, StackLayout.duration, true);
                nextInOffset = new Offsets();
                nextInOffset.isScale = true;
                nextInOffset.fromScaleX = 0.9f;
                nextInOffset.fromScaleY = 0.9f;
                nextInOffset.toScaleX = 1f;
                nextInOffset.toScaleY = 1f;
                nextInOffset.duration = StackLayout.duration;
                break;
            }
            case FLAG_SCALE_ANIMATOR: {
                // The top page slides out to the right by one width and is removed at the end; the
                // page below grows from 0.9 back to 1.
                invokeOffset = new Offsets(0, 0, w, h, w, 0, w << 1, h, StackLayout.duration, true);
                nextInOffset = new Offsets();
                nextInOffset.isScale = true;
                nextInOffset.fromScaleX = 0.9f;
                nextInOffset.fromScaleY = 0.9f;
                nextInOffset.toScaleX = 1f;
                nextInOffset.toScaleY = 1f;
                nextInOffset.duration = StackLayout.duration;
                break;
            }
            case FLAG_SLIDE_ANIMATOR: {
                invokeOffset = new Offsets(0, 0, w, h, w, 0, w << 1, h, StackLayout.duration, true);
                // The page below comes back from -w/2 to 0 while the top page slides out to the
                // right.
                nextInOffset = new Offsets(-(w >> 1), 0, w >> 1, h, 0, 0, w, h, StackLayout.duration);
                break;
            }
        }
        // Clears any push still waiting for layout so a later onLayout does not start an add
        // animation over this pop.
        invokeAnimator = false;
        final View topView = getChildAt(getChildCount() - 1);
        final View belowView = getChildAt(getChildCount() - 2);
        post(new Animator(topView, invokeOffset));
        post(new Animator(belowView, nextInOffset));
        running = true;
        return tag;
    }

    /**
     * True when only the home page is left.
     */
    public boolean notMore() {
        return getChildCount() == 1;
    }

    public boolean notRunning() {
        return !running;
    }

    /**
     * Presses back twice and reports each popped tag to the callback. When the first call starts a
     * pop it sets running, so the second is deferred by setPendingExecution, returns 0 and, with
     * more than two pages, is replayed and reported when that pop's animation ends.
     */
    public void finishUntilHomePage() {
        int tag = interceptBackPressed();
        if (tag != 0 && removeFragmentCallback != null) {
            removeFragmentCallback.removed(tag);
        }
        tag = interceptBackPressed();
        if (tag != 0 && removeFragmentCallback != null) {
            removeFragmentCallback.removed(tag);
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Moves or scales one view once per frame, reposting itself every 16 ms until progress reaches
     * 1; the constructor counts itself in runningAnimators and the final run counts itself out.
     */
    private class Animator implements Runnable {

        private View view;
        private Offsets offset;
        private int count;
        private final int frames = 16;

        Animator(View view, Offsets offset) {
            this.view = view;
            this.offset = offset;
            // Starting one frame in makes the first run already show progress 16/165.
            this.count = offset.duration - frames;
            runningAnimators++;
        }

        @Override
        public void run() {
            // On run k the progress is 16k/165: run 10 gives 160/165 ≈ 0.97 and reposts, and run
            // 11 gives 176/165, clamped to 1, so an animation takes 11 frames.
            float percent = (offset.duration - count) * 1.0f / offset.duration;
            if (percent > 1f) {
                percent = 1f;
            }
            // Bounds animations move each edge by diff × progress; scale animations only change
            // scaleX and scaleY, leaving the layout bounds as they were.
            if (!offset.isScale) {
                view.layout((int) (offset.fromLeft + offset.diffLeft * percent),
                        (int) (offset.fromTop + offset.diffTop * percent),
                        (int) (offset.fromRight + offset.diffRight * percent),
                        (int) (offset.fromBottom + offset.diffBottom * percent));
            } else {
                float dx = offset.toScaleX - offset.fromScaleX;
                float dy = offset.toScaleY - offset.fromScaleY;
                view.setScaleX(offset.fromScaleX + dx * percent);
                view.setScaleY(offset.fromScaleY + dy * percent);
            }
            count -= frames;
            if (percent < 1f) {
                postDelayed(this, frames);
            } else {
                // At the end of a pop the last fragmentList entry is removed from its activity's
                // fragment manager and its container is removed from this layout.
                if (offset.removeView) {
                    Fragment fragment = fragmentList.removeLast();
                    if (fragment != null) {
                        FragmentActivity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.getSupportFragmentManager().beginTransaction()
                                    .remove(fragment)
                                    .commitNow();
                        }

                    }
                    removeView(view);
                }
                // A pushed page gets initData only once its entry finishes; the reference is
                // cleared so it cannot run again.
                if (offset.fragment != null) {
                    offset.fragment.initData();
                    offset.fragment = null;
                }
                // The pair's other animator may still be playing; the last one to end clears
                // running and replays a back press dropped during the animation, still inside its
                // one-second cool-down, passing it to the callback.
                if (--runningAnimators > 0) return;
                running = false;
                if (getPendingStatus()) {
                    int tag = removeFragment();
                    if (removeFragmentCallback != null) removeFragmentCallback.removed(tag);
                }
            }
        }
    }

    /**
     * One animation's start and end bounds, or start and end scale when isScale is set. The
     * constructors store end minus start in the diff fields so Animator only adds diff × progress;
     * for example fromLeft 1080 and toLeft 0 give diffLeft -1080, and left 540 at progress 0.5.
     * The no-argument form leaves all bounds at 0 and is used for scale animations, which never
     * read them.
     */
    public class Offsets {
        int fromLeft;
        int fromTop;
        int fromRight;
        int fromBottom;

        int toLeft;
        int toTop;
        int toRight;
        int toBottom;

        int diffLeft;
        int diffTop;
        int diffRight;
        int diffBottom;

        boolean isScale;

        float fromScaleX;
        float fromScaleY;
        float toScaleX;
        float toScaleY;

        Fragment fragment;

        int duration;

        boolean removeView;

        Offsets() {
        }

        Offsets(int fromLeft, int fromTop, int fromRight, int fromBottom,
                int toLeft, int toTop, int toRight, int toBottom, int duration) {
            this.fromLeft = fromLeft;
            this.fromTop = fromTop;
            this.fromRight = fromRight;
            this.fromBottom = fromBottom;

            this.toLeft = toLeft;
            this.toTop = toTop;
            this.toRight = toRight;
            this.toBottom = toBottom;

            this.diffLeft = this.toLeft - this.fromLeft;
            this.diffTop = this.toTop - this.fromTop;
            this.diffRight = this.toRight - this.fromRight;
            this.diffBottom = this.toBottom - this.fromBottom;

            this.duration = duration;
        }

        /**
         * Adds removeView, which makes the finishing Animator pop the top fragment and its
         * container.
         */
        Offsets(int fromLeft, int fromTop, int fromRight, int fromBottom,
                int toLeft, int toTop, int toRight, int toBottom, int duration, boolean removeView) {
            this.fromLeft = fromLeft;
            this.fromTop = fromTop;
            this.fromRight = fromRight;
            this.fromBottom = fromBottom;

            this.toLeft = toLeft;
            this.toTop = toTop;
            this.toRight = toRight;
            this.toBottom = toBottom;

            this.diffLeft = this.toLeft - this.fromLeft;
            this.diffTop = this.toTop - this.fromTop;
            this.diffRight = this.toRight - this.fromRight;
            this.diffBottom = this.toBottom - this.fromBottom;

            this.duration = duration;

            this.removeView = removeView;
        }

        /**
         * Lists only the bounds and duration, not the scale values, fragment or removeView.
         */
        @Override
        public String toString() {
            return "Offsets{" +
                    "fromLeft=" + fromLeft +
                    ", fromTop=" + fromTop +
                    ", fromRight=" + fromRight +
                    ", fromBottom=" + fromBottom +
                    ", toLeft=" + toLeft +
                    ", toTop=" + toTop +
                    ", toRight=" + toRight +
                    ", toBottom=" + toBottom +
                    ", diffLeft=" + diffLeft +
                    ", diffTop=" + diffTop +
                    ", diffRight=" + diffRight +
                    ", diffBottom=" + diffBottom +
                    ", duration=" + duration +
                    '}';
        }
    }

    /**
     * Receives the tag of a page popped by a deferred back press replayed in Animator, or popped
     * by finishUntilHomePage.
     */
    private OnPendingRemoveFragmentCallback removeFragmentCallback;

    public interface OnPendingRemoveFragmentCallback {
        void removed(int tag);
    }

    public void setOnPendingRemoveCallback(OnPendingRemoveFragmentCallback removeFragmentCallback) {
        this.removeFragmentCallback = removeFragmentCallback;
    }

    /**
     * Stores a back press that came during an animation, only with more than two pages and when no
     * cool-down is running, so at most one press per second is kept; it also starts a one-second
     * cool-down.
     */
    private synchronized void setPendingExecution() {
        if (isCoolDown || getChildCount() <= 2) return;
        postDelayed(() -> isCoolDown = false, 1000);
        isCoolDown = true;
        pendingExecution = true;
    }

    /**
     * True only when a press was stored and the cool-down is still running; the stored press is
     * cleared either way, so it is replayed at most once.
     */
    private synchronized boolean getPendingStatus() {
        boolean pending = isCoolDown && pendingExecution;
        pendingExecution = false;
        return pending;
    }

    /**
     * Shared by all StackLayout instances, so ids stay distinct across them.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns the counter's current value and advances it with compareAndSet, retrying if another
     * thread changed it first; values stay within 1..0x00FFFFFF, so after 16777215 the next id is
     * 1.
     */
    private int generateId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
