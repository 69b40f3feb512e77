/*
 * Lists bookmark folders so the user can pick a target folder. The pick either records a move
 * destination or sets the parent for the node being edited. loadFolders reads the current node and
 * an exclusion list from bookmark store properties. setUp registers a listener and then opens the
 * root folder, and the listener's callback gathers folders depth-first into folderList for the
 * adapter. A click writes the chosen folder back into store properties, flags a result on the
 * activity intent, and navigates back.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IBookmark.BookmarkNode;
import com.galvano.browser.model.impl.BookmarkManager;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFolderSelectView extends ToolkitContentView implements AdapterView.OnItemClickListener {

    private ListView folderListView;
    private FolderSelectAdapter folderAdapter;
    private List<BookmarkNode> folderList;
    private BookmarkManager bookmarkModel;

    private List<BookmarkNode> excludedFolders;
    private boolean moveMode;

    public BookmarkFolderSelectView(Context context) {
        super(context);
    }

    public BookmarkFolderSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkFolderSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.bookmark_select_folder_title);
    }

    @Override
    public void setUp() {
        loadFolders();
        // Move mode applies only when the "bookmark_operator" extra is 3. A missing extra reads as
        // -1, which gives edit mode.
        moveMode = 3 == ((Activity) (getContext())).getIntent().getIntExtra("bookmark_operator", -1);
        folderAdapter = new FolderSelectAdapter(getContext(), folderList);
        folderListView = (ListView) findViewById(R.id.bookmark_select_folder);
        folderListView.setAdapter(folderAdapter);
        folderListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        folderListView.setDivider(null);
        folderListView.setDividerHeight(0);
        folderListView.setOnItemClickListener(this);
        // folderList is filled only from onNodeRemoved, which the store's openNode fires with the
        // folder tree. The listener must therefore be added here, before the openNode call below.
        resumeContent();
        bookmarkModel.getBookmarkStore().openNode(BookmarkNode
                .createFolder(getResources().getString(R.string.bookmark_root_folder_name)));
    }

    /**
     * pauseContent, release and resumeContent add and remove the same listener, so the folder list
     * is only updated while this view is active.
     */
    @Override
    public void pauseContent() {
        bookmarkModel.removeListener(folderListener);
    }

    @Override
    public void resumeContent() {
        bookmarkModel.addListener(folderListener);
    }

    @Override
    public void release() {
        bookmarkModel.removeListener(folderListener);
    }

    private void loadFolders() {
        bookmarkModel = new BookmarkManager();
        folderList = new ArrayList<BookmarkNode>();
        BookmarkNode root = (BookmarkNode) bookmarkModel.getBookmarkStore().getProperty("bookmark_node");
        bookmarkModel.setCurrentNode(root);
        Object obj = bookmarkModel.getBookmarkStore().getProperty("bookmark_node_list");
        // Without a List under "bookmark_node_list", only the current node is excluded, and only
        // if it exists. Excluded folders are skipped together with their whole subtree.
        if (obj == null || !(obj instanceof List<?>)) {
            if (bookmarkModel.getCurrentNode() != null) {
                excludedFolders = new ArrayList<BookmarkNode>();
                excludedFolders.add(bookmarkModel.getCurrentNode());
            }
        } else {
            @SuppressWarnings("unchecked")
            List<BookmarkNode> tmpNodes = (List<BookmarkNode>) obj;
            excludedFolders = tmpNodes;
        }
    }

    private IBookmark.IBookmarkActionListener folderListener = new IBookmark.BookmarkListenerAdapter() {
        @Override
        public void onNodeRemoved(BookmarkNode node) {
            // The node passed to the callback is listed only if it is a folder. Its child folders
            // are walked either way, and the adapter receives the whole accumulated list each
            // time.
            if (node.isFolder()) {
                folderList.add(node);
            }
            addChildFolders(node);
            folderAdapter.setFolders(folderList);
        }

        // Recursive pre-order walk. Each folder is appended before its descendants. Non-folders
        // are skipped, and an excluded folder's subtree is never entered. Example: if A has
        // children B (a folder containing folder C), a bookmark D, and an excluded folder E, the
        // walk appends B and then C.
        private void addChildFolders(BookmarkNode folderNode) {
            List<BookmarkNode> children = folderNode.children;
            if (children != null && children.size() > 0) {
                for (BookmarkNode cNode : children) {
                    if (!cNode.isFolder() || (excludedFolders != null && excludedFolders.contains(cNode))) {
                        continue;
                    }
                    folderList.add(cNode);
                    addChildFolders(cNode);
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The position indexes folderList directly, which is the list handed to the adapter. After
        // the choice is stored, the result flag and the back press hand control back to the
        // previous screen.
        BookmarkNode selected = folderList.get(position);
        if (moveMode) {
            bookmarkModel.getBookmarkStore().setProperty("bookmark_move_to_node", selected);
        } else {
            // In edit mode, the current node is stored again under "bookmark_node" and the pick
            // under "bookmark_parent_node". These are the properties
            // BookmarkOperatorView.loadNodes reads when it repopulates.
            bookmarkModel.getBookmarkStore().setProperty("bookmark_node", bookmarkModel.getCurrentNode());
            bookmarkModel.getBookmarkStore().setProperty("bookmark_parent_node", selected);
        }
        ((Activity) mContext).getIntent().putExtra("bookmark_result", true);
        ((Activity) mContext).onBackPressed();

    }
}
