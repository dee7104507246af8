/*
 * Keeps the fragment's answer-sheet grid, favourite box and page counter in step with the pager.
 * On each selected page it redraws the old and new grid cells, stores the new index, and reads
 * that page's status byte.
 */
package com.talnetor.fireengineer.view.testing;

import android.support.v4.view.ViewPager;

import com.talnetor.fireengineer.common.Constants;

class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    final TestingFragment testingFragment;

    PageChangeListener(TestingFragment fragment) {
        this.testingFragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        // The old cell is redrawn first, so it loses the current-page background that onGridBind
        // gives only the pager's current item; this relies on beforePageIndex still holding the
        // old index.
        if (testingFragment.beforePageIndex != position)
            testingFragment.gridAdapter.notifyItemChanged(testingFragment.beforePageIndex);
        testingFragment.gridAdapter.notifyItemChanged(position);
        testingFragment.beforePageIndex = position;
        byte status = testingFragment.testData.pageModels.get(position).status;
        testingFragment.favoritesView.setChecked((status & Constants.PAGE_STATUS_FAVORITES) != 0);
        testingFragment.totalView.setText(String.format("%s/%s", position + 1, testingFragment.testData.pageModels.size()));
    }
}
