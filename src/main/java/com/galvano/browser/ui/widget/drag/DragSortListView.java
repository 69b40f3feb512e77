package com.galvano.browser.ui.widget.drag;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * List whose rows can be dragged to another place by their drag_handle view while dragging is
 * enabled. The dragged row follows the finger; on release the DropListener is told where it went.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        /**
         * from and to are positions before and after the move; prev and next are the positions of
         * the rows now around it (-1 where there is none), counted after the move.
         */
        void moveBookmark(int from, int to, int prev, int next);
    }

    private DropListener dropListener;
    private boolean dragEnabled = false;
    private int dragFrom = INVALID_POSITION;
    private View dragView;
    private float downY;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) {
            endDrag();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragEnabled && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationY(ev.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
                drop((int) ev.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    /**
     * A drag starts only on a row's visible drag handle.
     */
    private boolean startDrag(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.drag_handle);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        offsetDescendantRectToMyCoords((View) handle.getParent(), hit);
        if (!hit.contains(x, y)) {
            return false;
        }
        dragFrom = position;
        dragView = row;
        downY = y;
        return true;
    }

    private void drop(int y) {
        int from = dragFrom;
        // The dragged row goes back first, so it is not the row found under the finger.
        endDrag();
        int to = pointToPosition(getWidth() / 2, y);
        if (to == INVALID_POSITION) {
            to = y < 0 ? getFirstVisiblePosition() : getCount() - 1;
        }
        if (from == INVALID_POSITION || to == from || dropListener == null) {
            return;
        }
        int prev = to - 1;
        int next = to + 1 < getCount() ? to + 1 : -1;
        dropListener.moveBookmark(from, to, prev, next);
    }

    private void endDrag() {
        if (dragView != null) {
            dragView.setTranslationY(0);
        }
        dragView = null;
        dragFrom = INVALID_POSITION;
    }
}
