/*
 * A LinearLayoutManager that sizes itself from its items. onMeasure fetches each adapter
 * position's view from the recycler through measureChild and measures it with margins. It sums
 * these sizes along the orientation, taking the cross size from the first item. Any dimension
 * given as EXACTLY keeps its spec size; the others take the computed total.
 */
package com.galvano.browser.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class NestedLinearLayoutManager extends LinearLayoutManager {
    /**
     * Scratch buffer shared by all measureChild calls. Index 0 holds the width and index 1 the
     * height, each including margins.
     */
    private int[] childSize = new int[2];


    protected NestedLinearLayoutManager() {
        super(null, null, 0, 0);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;

        // When getOrientation() is 0, widths are summed; otherwise heights are summed. The cross size comes
        // only from the first child.
        for (int i = 0; i < getItemCount(); i++) {
            if (getOrientation() == 0) {
                // 横向索引
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), heightSpec, childSize);
                width = width + childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                // 纵向索引
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);
                height = height + childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }
            }
        }

        // The computed total is used without clamping to an AT_MOST bound. For example, vertical
        // items 40, 60 and 50 tall give a height of 150.
        if (widthMode != View.MeasureSpec.EXACTLY) {
            widthSize = width;
        }

        if (heightMode != View.MeasureSpec.EXACTLY) {
            heightSize = height;
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * When position is not below getItemCount(), nothing is measured. dimensions then keep
     * the previous child's values, which the caller still adds.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        if (position >= getItemCount()) {
            return;
        }
        View view = recycler.getViewForPosition(position);

        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            // Each child spec comes from the given spec less this manager's padding, combined with
            // the item's own width or height layout param.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);

            view.measure(childWidthSpec, childHeightSpec);
            dimensions[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            dimensions[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

            // The view goes back to the recycler straight after measuring, so measuring holds no
            // views.
            recycler.recycleView(view);
        }
    }

}
