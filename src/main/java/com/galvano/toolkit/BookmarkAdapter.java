/*
 * Backs a two-type list of bookmark folders and bookmarks, wrapping each node in a BookmarkItem
 * that carries its own checked flag. setBookmarks rebuilds the items with every flag cleared.
 * getView binds a folder or bookmark row and shows the checkbox and drag handle in the owning
 * view's edit mode, or a "more" area otherwise. Click, long-click and drop events are passed back
 * to that view. Checked flags live only in items, and getSelectedItems builds a cached
 * selected/unselected split from them that each notifyDataSetChanged throws away.
 */
package com.galvano.toolkit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.ui.widget.WidgetHelper;
import com.galvano.browser.ui.widget.drag.DragSortListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class BookmarkAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DragSortListView.DropListener {

    /**
     * Filled lazily by splitSelection; null means the split must be rebuilt from the current
     * flags.
     */
    List<IBookmark.BookmarkNode> selectedItems = null;
    List<IBookmark.BookmarkNode> unselectedItems = null;

    private BookmarkView bookmarkView;

    /**
     * Holds one entry per node, in the order given to setBookmarks or produced by drops, so list
     * positions map directly to indexes here.
     */
    private Vector<BookmarkItem> items = new Vector<BookmarkItem>();

    public BookmarkAdapter(BookmarkView bookmarkView) {
        this.bookmarkView = bookmarkView;
    }

    public void setBookmarks(List<IBookmark.BookmarkNode> bookmarks) {
        fillItems(bookmarks);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType so the list recycles folder rows
        // and bookmark rows separately.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // An item with no node counts as a plain bookmark (type 1); folders are type 0.
        boolean isFolder = items.get(position).bookmark == null ? false : items.get(position).bookmark
                .isFolder();

        return isFolder ? 0 : 1;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a drop reorders items.
        return position;
    }

    /**
     * class BookmarkItem use to record bookmark state,if it has been selected,the
     * checked value is set to true.
     */
    class BookmarkItem {
        private IBookmark.BookmarkNode bookmark;

        private boolean checked;

        public BookmarkItem(IBookmark.BookmarkNode bookmark, boolean checked) {
            this.bookmark = bookmark;
            this.checked = checked;
        }
    }

    /**
     * Counts flags across all items and returns 0 for an empty list; the checkbox listener uses it
     * to report the running total.
     */
    private int countChecked() {
        int n = 0;

        for (BookmarkItem item : items) {
            if (item.checked) {
                n++;
            }
        }
        return n;
    }

    private void bindCheckBox(CheckBox checkBox, final BookmarkItem item) {
        // A fresh listener replaces any left on a recycled row, so each box writes to the item it
        // currently shows.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.checked = isChecked;

                // Reports the new total after each change; for example, checking a second box
                // while one is already checked reports 2.
                bookmarkView.updateSelectionState(BookmarkAdapter.this.countChecked());
            }
        });
    }

    /**
     * Folder rows show only a title, and the icon's left margin follows edit mode through
     * applyIndent.
     */
    private void bindFolder(View view, BookmarkItem item) {
        ImageView icon = (ImageView) view.findViewById(R.id.bookmark_view_folder_icon);
        TextView name = (TextView) view.findViewById(R.id.bookmark_view_folder_name);

        name.setText(item.bookmark.title);

        applyIndent(icon);
    }

    private void bindBookmark(View view, BookmarkItem item) {
        ImageView icon = (ImageView) view.findViewById(R.id.bookmark_icon);
        TextView name = (TextView) view.findViewById(R.id.bookmark_name);
        TextView url = (TextView) view.findViewById(R.id.bookmark_url);

        name.setText(item.bookmark.title);
        url.setText(item.bookmark.url);

        // Nodes without a favicon fall back to the default icon, so a recycled row never keeps the
        // previous row's image.
        if (item.bookmark.favicon != null) {
            icon.setImageBitmap(item.bookmark.favicon);
        } else {
            icon.setImageResource(R.drawable.bookmark_default_icon);
        }

        applyIndent(icon);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookmarkItem item = items.get(position);

        View view = convertView;

        switch (getItemViewType(position)) {
            case 0: {
                // Inflates only when no row of the same type is offered for reuse; the two-type
                // count means a supplied convertView already has the matching layout.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(bookmarkView.getContext());
                    view = inflater.inflate(R.layout.bookmark_view_item_folder, null);
                }
                bindFolder(view, item);
            }
                break;

            case 1: {
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(bookmarkView.getContext());
                    view = inflater.inflate(R.layout.bookmark_view_item, null);
                }
                bindBookmark(view, item);
            }
                break;
        }

        // Both row layouts must contain these three ids, since they are looked up after the type
        // switch.
        final RelativeLayout more = (RelativeLayout) view
                .findViewById(R.id.bookmark_view_more_layout);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.bookmark_check_box);
        RelativeLayout drag = (RelativeLayout) view.findViewById(R.id.drag_handle);

        // The listener is bound before setChecked below. When a recycled box's state differs from
        // the item, the new listener fires, writes back the item's own value and reports the count
        // again.
        bindCheckBox(checkBox, item);
        if (bookmarkView.editMode) {
            checkBox.setVisibility(View.VISIBLE);
            drag.setVisibility(View.VISIBLE);
            more.setVisibility(View.INVISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
            drag.setVisibility(View.GONE);
            more.setVisibility(View.VISIBLE);
        }

        if (item.checked) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        // The position is stored as the tag so that onClick, shared by all rows, can tell which
        // row's area was pressed.
        more.setTag(Integer.valueOf(position));
        more.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bookmark_view_more_layout) {
            int position = (Integer) v.getTag();
            bookmarkView.onItemClicked(position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions beyond the items are ignored.
        if (position >= items.size())
            return;

        if (bookmarkView.editMode) {
            BookmarkItem item = items.get(position);
            // In edit mode a tap toggles the flag and redraws; the redraw's setChecked then
            // triggers the checkbox listener, which reports the new count.
            item.checked = !item.checked;

            notifyDataSetChanged();
        } else {
            BookmarkItem item = items.get(position);

            // Outside edit mode a folder is opened through the model, and a bookmark's url is
            // passed to finishWithResult with "_click_".
            if (item.bookmark.isFolder()) {
                bookmarkView.bookmarkModel.addNode(item.bookmark);
            } else {
                bookmarkView.finishWithResult("_click_", item.bookmark.url);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Outside edit mode a long press gives feedback and takes the same path as the "more"
        // area; the event is consumed in both modes, so no click follows.
        if (!bookmarkView.editMode) {
            WidgetHelper.performLongPressFeedback(view);

            bookmarkView.onItemClicked(position);
        }
        return true;
    }

    @Override
    public void moveBookmark(int from, int to, int height, int intercept) {
        // The owning view is told first, then the local list is reordered to match. Moving from 0
        // to 2 in A,B,C removes A to leave B,C, then inserts it at 2, giving B,C,A.
        bookmarkView.moveBookmark(from, to, height, intercept);

        BookmarkItem item = items.get(from);
        items.remove(from);
        items.add(to, item);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Every refresh also empties and drops the cached split, so getSelectedItems rebuilds it
        // from the current flags.
        super.notifyDataSetChanged();

        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems = null;
        }

        if (unselectedItems != null) {
            unselectedItems.clear();
            unselectedItems = null;
        }
    }

    /**
     * Sets the icon's left margin from one of two dimensions depending on edit mode; the icon's
     * parent must be a RelativeLayout for the cast to hold.
     */
    private void applyIndent(View view) {
        if (bookmarkView.editMode) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                    .getLayoutParams();
            params.leftMargin = bookmarkView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.bookmark_foler_edit_marginleft);
            view.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
                    .getLayoutParams();
            params.leftMargin = bookmarkView.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.bookmark_normal_marginleft);
            view.setLayoutParams(params);
        }
    }

    private void fillItems(List<IBookmark.BookmarkNode> bookmarks) {
        // All flags reset here, so a new list starts with nothing checked; a null list leaves the
        // adapter empty.
        items.clear();

        if (bookmarks == null) {
            return;
        }

        for (IBookmark.BookmarkNode itemData : bookmarks) {
            BookmarkItem item = new BookmarkItem(itemData, false);
            items.add(item);
        }
    }

    /**
     * Partitions the node references, in item order, into two new lists.
     */
    private void splitSelection() {
        selectedItems = new ArrayList<>();
        unselectedItems = new ArrayList<>();

        for (BookmarkItem item : items) {
            if (item.checked) {
                selectedItems.add(item.bookmark);
            } else {
                unselectedItems.add(item.bookmark);
            }
        }
    }

    /**
     * Gives the same count as countChecked, open to other classes in the package.
     */
    int getCheckedCount() {
        int n = 0;

        for (BookmarkItem item : items) {
            if (item.checked) {
                n++;
            }
        }
        return n;
    }

    List<IBookmark.BookmarkNode> getSelectedItems() {
        // Built on the first call after each refresh and reused until notifyDataSetChanged clears
        // it.
        if (selectedItems == null) {
            splitSelection();
        }

        return selectedItems;
    }

    public void selectAll(boolean checked) {
        for (BookmarkItem item : items) {
            if (checked) {
                item.checked = true;
            } else {
                item.checked = false;
            }
        }
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        // Leaving edit mode clears every check; entering it changes nothing here.
        if (!editMode) {
            selectAll(false);
        }
    }

}
