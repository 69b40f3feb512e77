package com.galvano.browser.model.impl;

import android.content.Context;

import com.galvano.browser.EngineController;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IBookmark.BookmarkNode;
import com.galvano.browser.model.IBookmark.BookmarkSource;
import com.galvano.browser.model.IBookmark.IBookmarkActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What the bookmark screens hold: the shared bookmark store, the folder on show with its children,
 * and the node and parent being edited. Each store call is the IBookmark method whose callback the
 * screen waits for (IBookmark's names do not say what they do):
 * <ul>
 * <li>openFolder, addNode: selectNode, answered by onChildrenAdded</li>
 * <li>deleteNode: removeNode, answered by onNodeAddedAt with the deleted count</li>
 * <li>deleteSelected: addAll, answered by onNodesReordered with the deleted count</li>
 * <li>moveNodes: addNodes, answered by onChildrenAddedAt</li>
 * <li>insertNodeAt (drag reorder): insertNodeAt, answered by onNodeExpanded</li>
 * <li>importFrom: importFrom, answered by onNodeMoved with the imported count</li>
 * <li>moveNode (new folder): insertNode, answered by onChildAdded</li>
 * <li>insertNode (edited node): moveNode, answered by onNodeMovedOut</li>
 * </ul>
 * removeNode, addChild, appendChildren and deleteNodes change only the local list.
 */
public class BookmarkManager {

    private final IBookmark store;

    private BookmarkNode currentFolder;
    private List<BookmarkNode> children = new ArrayList<BookmarkNode>();

    private BookmarkNode currentNode;
    private BookmarkNode parentNode;

    public BookmarkManager() {
        store = EngineController.getInstance().getManager().getBookmarks();
    }

    public IBookmark getBookmark() {
        return store;
    }

    public IBookmark getBookmarkStore() {
        return store;
    }

    public void addListener(IBookmarkActionListener listener) {
        store.addListener(listener);
    }

    public void removeListener(IBookmarkActionListener listener) {
        store.removeListener(listener);
    }

    public void openFolder(BookmarkNode folder) {
        store.selectNode(folder);
    }

    public void addNode(BookmarkNode folder) {
        store.selectNode(folder);
    }

    public void deleteNode(BookmarkNode node) {
        store.removeNode(node);
    }

    public void deleteSelected(List<BookmarkNode> nodes) {
        store.addAll(nodes);
    }

    public void moveNodes(BookmarkNode folder, List<BookmarkNode> nodes) {
        store.addNodes(folder, nodes);
    }

    public void insertNodeAt(BookmarkNode node, BookmarkNode prev, BookmarkNode next) {
        store.insertNodeAt(node, prev, next);
    }

    public boolean importFrom(String path, BookmarkNode target, BookmarkNode folder,
                              BookmarkSource source, Context context) {
        return store.importFrom(path, target, folder, source, context);
    }

    public void moveNode(BookmarkNode parent, BookmarkNode newNode) {
        store.insertNode(parent, newNode);
    }

    public void insertNode(BookmarkNode parent, BookmarkNode node) {
        store.moveNode(parent, node);
    }

    public BookmarkNode getCurrentFolder() {
        return currentFolder;
    }

    /**
     * The children of another folder start out empty until appendChildren fills them.
     */
    public void setCurrentFolder(BookmarkNode folder) {
        currentFolder = folder;
        children = new ArrayList<BookmarkNode>();
    }

    public List<BookmarkNode> getChildren() {
        return children;
    }

    public void appendChildren(List<BookmarkNode> nodes) {
        children.addAll(nodes);
    }

    /**
     * A new node goes first, where the folder lists it on the next load.
     */
    public void addChild(BookmarkNode node) {
        children.add(0, node);
    }

    public void removeNode(BookmarkNode node) {
        children.remove(node);
    }

    public void deleteNodes(List<BookmarkNode> nodes) {
        children.removeAll(nodes);
    }

    public BookmarkNode getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(BookmarkNode node) {
        currentNode = node;
    }

    public BookmarkNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(BookmarkNode node) {
        parentNode = node;
    }
}
