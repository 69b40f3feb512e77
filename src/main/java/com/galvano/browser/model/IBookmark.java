/*
 * Defines the bookmark model contract: property access, tree editing (add, insert, move, remove,
 * update), selecting and opening nodes, importing from a path, and registering
 * IBookmarkActionListener observers. BookmarkNode is the tree element that all of these share. It
 * links upward through parent and downward through children. BookmarkSource is passed along with
 * moves and imports.
 */
package com.galvano.browser.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.galvano.browser.android.provider.BrowserProvider2;

import java.util.ArrayList;
import java.util.List;

public interface IBookmark {

    Object getProperty(String name);

    void setProperty(String name, Object value);

    enum BookmarkSource {
        CHROME,
        SYSTEM,
        LOCAL
    }

    /**
     * A mutable tree node whose public fields callers set directly; type holds one of the two
     * provider node-type values copied into TYPE_FOLDER and TYPE_BOOKMARK.
     */
    class BookmarkNode {

        public BookmarkNode parent;

        public String title;
        public String url;

        public int id = 0;
        public Bitmap favicon;

        public List<BookmarkNode> children;

        /**
         * Static but not final, copied from BrowserProvider2.NodeType when the class initialises;
         * the constructor and isFolder compare type against these fields.
         */
        public static int TYPE_FOLDER = BrowserProvider2.NodeType.FOLDER;
        public static int TYPE_BOOKMARK = BrowserProvider2.NodeType.BOOKMARK;

        public int type;

        /**
         * Only folders get a children list; a bookmark node keeps children null, so code that
         * walks the tree must check isFolder or null before iterating.
         */
        public BookmarkNode(boolean isFolder) {
            type = isFolder ? TYPE_FOLDER : TYPE_BOOKMARK;

            if (type == TYPE_FOLDER)
                children = new ArrayList<BookmarkNode>();
        }

        /**
         * Builds a folder with id 0 and no parent; the id stays 0 until a caller assigns one.
         */
        public static BookmarkNode createFolder(String title) {
            BookmarkNode folder = new BookmarkNode(true);
            folder.id = 0;
            folder.title = title;
            return folder;
        }

        public boolean isFolder() {
            return type == TYPE_FOLDER;
        }

        /**
         * Equality and hashCode use id alone, so title, url, type and parent are ignored: two
         * nodes both left at id 0, such as two fresh createFolder results, are equal and collide
         * in a HashSet or as map keys.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BookmarkNode) {
                return ((BookmarkNode) obj).id == id;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }

    /**
     * Callbacks that implementations of this interface receive through addListener and stop
     * receiving after removeListener.
     */
    interface IBookmarkActionListener {
        void onNodesReordered(List<BookmarkNode> nodes, int order);

        void onNodeRemoved(BookmarkNode node);

        void onNodeAdded(BookmarkNode node);

        void onNodeMovedOut(BookmarkNode node, BookmarkNode fromParent, int oldOrder);

        void onNodeAddedAt(BookmarkNode node, int index);

        void onChildrenAdded(BookmarkNode parent, List<BookmarkNode> children);

        void onChildrenAddedAt(BookmarkNode parent, List<BookmarkNode> children, int index);

        void onChildAdded(BookmarkNode parent, BookmarkNode child, int index);

        void onNodeMoved(BookmarkNode node, BookmarkNode newParent, BookmarkSource source,
                         int index);

        void onNodeExpanded(BookmarkNode node, boolean state);

        void onNodeSelected(BookmarkNode node, boolean b);
    }

    /**
     * No-op implementation of all eleven listener callbacks, so a subclass overrides only the
     * events it needs.
     */
    class BookmarkListenerAdapter implements IBookmarkActionListener {

        @Override
        public void onNodeRemoved(BookmarkNode node) {

        }

        @Override
        public void onNodeAdded(BookmarkNode node) {

        }

        @Override
        public void onNodeMovedOut(BookmarkNode node, BookmarkNode fromParent, int oldOrder) {
        }

        @Override
        public void onNodeAddedAt(BookmarkNode node, int index) {
        }

        @Override
        public void onChildrenAdded(BookmarkNode parent, List<BookmarkNode> children) {
        }

        @Override
        public void onChildrenAddedAt(BookmarkNode parent, List<BookmarkNode> children, int index) {
        }

        @Override
        public void onChildAdded(BookmarkNode parent, BookmarkNode child, int index) {

        }

        @Override
        public void onNodeSelected(BookmarkNode node, boolean b) {
        }

        @Override
        public void onNodeMoved(BookmarkNode node, BookmarkNode newParent, BookmarkSource source,
                                int order) {
        }

        @Override
        public void onNodeExpanded(BookmarkNode node, boolean state) {
        }

        @Override
        public void onNodesReordered(List<BookmarkNode> nodes, int order) {
        }
    }

    void selectNode(BookmarkNode node);

    void openNode(BookmarkNode node);

    void addAll(List<BookmarkNode> nodes);

    void addNode(BookmarkNode node);

    void addNodes(BookmarkNode parent, List<BookmarkNode> nodes);

    void insertNode(BookmarkNode parent, BookmarkNode node);

    void insertNodeAt(BookmarkNode parent, BookmarkNode node, BookmarkNode beforeNode);

    void removeNode(BookmarkNode node);

    void updateNode(BookmarkNode node);

    void addListener(IBookmarkActionListener listener);

    void removeListener(IBookmarkActionListener listener);

    void moveNode(BookmarkNode dstParent, BookmarkNode node);

    boolean importFrom(String path, BookmarkNode dstFolder, BookmarkNode operation,
                       BookmarkSource source, Context context);
}
