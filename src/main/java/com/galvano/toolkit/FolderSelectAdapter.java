/*
 * Lists bookmark folders for selection, each row showing the folder title with its icon pushed
 * right in proportion to how deep the folder sits. The indent step is read once from a dimension
 * in the constructor, and setFolders swaps in a new list and redraws.
 */
package com.galvano.toolkit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.IBookmark.BookmarkNode;

import java.util.List;

class FolderSelectAdapter extends BaseAdapter {
    private Context context;

    private int indentWidth;
    
    private List<BookmarkNode> folders;
    
    public FolderSelectAdapter(Context context,List<BookmarkNode> folders){
        this.context = context;
        this.folders = folders;
        this.indentWidth = context.getResources().getDimensionPixelSize(R.dimen.bookmark_select_foler_marginleft);
    }
    
    @Override
    public int getCount() {
        // A null list shows as empty rather than failing.
        return folders == null ? 0 : folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders == null ? null : folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.bookmark_select_folder_item, null);
        }
        
        ImageView icon = (ImageView)view.findViewById(R.id.bookmark_select_folder_icon);
        TextView name = (TextView)view.findViewById(R.id.bookmark_select_folder_name);
        
        BookmarkNode folder = folders.get(position);
        name.setText(folder.title);
        
        // Depth counts parent links up to the root. A folder whose parent is the root has depth 1,
        // so with a 20px step its icon gets a 20px margin; one level deeper gets 40px.
        int depth = getDepth(folder);
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        params.leftMargin = depth * indentWidth;
        icon.setLayoutParams(params);
        
        return view;
    }

    /**
     * Recurses once per ancestor; a node with no parent returns 0.
     */
    private int getDepth(BookmarkNode node) {
        BookmarkNode parent = node.parent;
        return parent != null ? 1 + getDepth(parent) : 0;
    }
    
    public void setFolders(List<BookmarkNode> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }
}
