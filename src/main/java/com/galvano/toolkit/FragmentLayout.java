/*
 * Turns the raw page and scroll callbacks of the scrolling base layout into tab events for one
 * FragmentListener. Page changes update currentIndex and report the old and new page; scroll
 * positions become the current page, the neighbour being approached and the fraction scrolled.
 * currentIndex changes only in onPageChanged, so setCurrentIndex just asks for a scroll.
 */
package com.galvano.toolkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.browser.ui.widget.HorizenScrollLayout;

/**
 * Pages between its children by swiping, one child per page, and tells a FragmentListener about
 * added pages, scrolling between pages and page changes.
 */
public class FragmentLayout extends HorizenScrollLayout implements HorizenScrollLayout.PageListener,
        HorizenScrollLayout.OnScrollListener {

    public interface FragmentListener {
        /**
         * position is the current page, target the neighbour being scrolled toward, and offset
         * the share of one page width scrolled so far.
         */
        void onTabScrolled(int position, int target, float offset);

        void onTabChanged(int oldPosition, int position);

        void onFragmentAdded(View addedView);
    }

    private FragmentListener fragmentListener;
    /**
     * Starts at 0 and is updated only by onPageChanged.
     */
    private int currentIndex = 0;

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageListener(this);
        setOnScrollListener(this);
    }

    public void setFragmentListener(FragmentListener listener) {
        fragmentListener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // ViewGroup's other addView overloads route through this one, so every added child is
        // reported; children added before a listener is set are not.
        super.addView(child, index, params);
        if (fragmentListener != null) {
            fragmentListener.onFragmentAdded(child);
        }
    }

    public void setCurrentIndex(int index) {
        scrollToPage(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public View getFragmentAt(int index) {
        return getChildAt(index);
    }

    public int getFragmentCount() {
        return getChildCount();
    }

    @Override
    public void onPageChanged(int page) {
        // A repeated report of the same page updates the index but reports nothing.
        int old = currentIndex;
        currentIndex = page;
        if (old != page && fragmentListener != null) {
            fragmentListener.onTabChanged(old, page);
        }
    }

    @Override
    public void onScroll(int scrollX, int scrollY) {
        int pageWidth = getWidth();
        if (pageWidth <= 0 || fragmentListener == null) {
            return;
        }
        // Pages are taken to be one view width apart. Example: width 1000, currentIndex 1, scrollX
        // 1300 gives start 1000, target 2 and offset 0.3.
        int start = currentIndex * pageWidth;
        if (scrollX == start) {
            return;
        }
        int target = scrollX > start ? currentIndex + 1 : currentIndex - 1;
        // Scrolling past the first or last page reports nothing, since there is no neighbour.
        if (target < 0 || target >= getChildCount()) {
            return;
        }
        // Capped at 1, so scrolling more than a page, such as scrollX 2500 from start 1000, still
        // reports 1.
        fragmentListener.onTabScrolled(currentIndex, target, Math.min(1f, Math.abs(scrollX - start) / (float) pageWidth));
    }
}
