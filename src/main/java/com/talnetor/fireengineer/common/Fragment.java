/*
 * Base class for the app's fragments: subclasses supply a layout id and the optional initArgs and
 * initWidget hooks, and the root view is inflated once and then reused. Each instance keeps two
 * callback lists that its host fills. Finish callbacks are fired and then dropped by notifyFinish,
 * and notifyOpen asks them in order to take a new page. Refresh callbacks are called by
 * notifyRefresh with the fragment's arguments. Dispatch over the lists runs under a lock on
 * MyApplication.class, which every instance shares.
 */
package com.talnetor.fireengineer.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.LinkedList;

public abstract class Fragment extends android.support.v4.app.Fragment {

    private LinkedList<RefreshCallback> refreshCallbackLinkedList = new LinkedList<>();
    private LinkedList<FinishCallback> notifyFinishLinkedList = new LinkedList<>();

    protected View mRoot;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Arguments reach initArgs before any view exists; the bundle is null when none was set.
        initArgs(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in mRoot, so later onCreateView calls return the same view
        // and initWidget runs only once per instance.
        if (mRoot == null) {
            View root = getLayoutInflater().inflate(getLayoutId(), container, false);
            initWidget(root);
            mRoot = root;
        }
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    protected abstract int getLayoutId();

    protected void initArgs(Bundle arguments) {

    }

    protected void initWidget(View root) {

    }

    protected void initData() {

    }

    protected abstract boolean onBackPressed();

    public void notifyFinish() {
        synchronized (MyApplication.class) {
            if (notifyFinishLinkedList.size() == 0) {
                return;
            }

            for (FinishCallback callback : notifyFinishLinkedList) {
                callback.onBackPressed();
            }
            // Because the list is cleared after the loop, each registered finish callback fires at
            // most once; a caller must add it again to hear the next finish.
            notifyFinishLinkedList.clear();
        }
    }

    public void notifyRefresh() {
        synchronized (MyApplication.class) {
            if (refreshCallbackLinkedList.isEmpty()) {
                return;
            }

            // Unlike finish callbacks, refresh callbacks stay registered after they are called.
            for (RefreshCallback callback : refreshCallbackLinkedList) {
                callback.notifyRefresh(getArguments());
            }
        }
    }

    public void redisplay() {

    }

    protected void toast(String msg) {
        MyApplication.runUIThread(() -> Toast.makeText(MyApplication.sContext, msg, Toast.LENGTH_SHORT).show());
    }

    protected int dp2px(int dp) {
        // Returns Integer.MIN_VALUE if reading the display density fails; otherwise it rounds, so
        // 16 dp at density 2.75 gives 44 px.
        int result = Integer.MIN_VALUE;
        try {
            result = Math.round(dp * MyApplication.sContext.getResources().getDisplayMetrics().density);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Adding a callback does not take the MyApplication.class lock that the dispatch methods hold.
     */
    public void addNotifyFinishCallback(FinishCallback callback) {
        notifyFinishLinkedList.add(callback);
    }

    public void addNotifyRefreshCallback(RefreshCallback callback) {
        refreshCallbackLinkedList.add(callback);
    }

    protected void notifyOpen(int page) {
        notifyOpen(page, getArguments());
    }

    /**
     * FunctionSet.newFragment returns null for a page code it does not map, and that null is
     * passed to the callbacks as it is.
     */
    protected void notifyOpen(int page, Bundle args) {
        Fragment fragment = FunctionSet.newFragment(page);
        notifyOpen(fragment, page, args);
    }

    protected void notifyOpen(Fragment fragment, int page, Bundle args) {
        if (notifyFinishLinkedList.isEmpty()) {
            return;
        }

        synchronized (MyApplication.class) {
            // the first callback that accepts the page stops the dispatch
            for (FinishCallback callback : notifyFinishLinkedList) {
                if (callback.openNewPage(fragment, page, args)) {
                    return;
                }
            }
        }
    }

    /**
     * Page codes use bits inside 0xffff00. newFragment masks the code with this value, so anything
     * in the low byte is ignored when the fragment is chosen.
     */
    public static final int OPEN_PAGE_MASK = 0xffff00;
    public static final int OPEN_EDIT_FEEDBACK = 0x100000;

    public static final int OPEN_EDIT_INFORMATION = 0x10000;

    public static final int OPEN_ZHENTI = 0x2000;
    public static final int OPEN_RANDOM = 0x4000;
    public static final int OPEN_CHAPTER = 0x1000;
    public static final int OPEN_HIGH_FREQUENCY = 0x100;
    public static final int OPEN_WRONG_TEST = 0x0800;

    public static final int OPEN_LOGIN_PAGE = 0x200;
    public static final int OPEN_USER_PAGE = 0x400;
    public static final int OPEN_ABOUT_PAGE = 0x20000;
    public static final int OPEN_FEEDBACK = 0x80000;
    public static final int OPEN_FAVORITES_TEST = 0x40000;
    public static final int OPEN_PAYMENT = 0x200000;

    /**
     * By default a callback declines every page, so notifyOpen moves on to the next callback
     * unless openNewPage is overridden to return true.
     */
    public static abstract class FinishCallback {

        protected abstract void onBackPressed();

        public boolean openNewPage(Fragment newPage, int page, Bundle args) {
            return false;
        }
    }

    public interface RefreshCallback {
        void notifyRefresh(Bundle args);
    }

}
