/*
 * Runs a BookmarkManager through the calls the bookmark screens make: add, list a folder, fetch
 * the folder tree, edit, move, delete and look up by URL. Each result is checked both in the
 * folder listings and in the listener callbacks. openManager wires a listener that, like
 * BookmarkView's, makes a loaded folder current and appends its children. It records every other
 * callback as a short string in heard. The work is asynchronous, so each step is followed by
 * Screen.settle before it is checked, and the order of the heard entries is itself asserted.
 */
package com.galvano.browser.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IBookmark.BookmarkNode;
import com.galvano.browser.screen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bookmark store: the bookmark screens' calls and the callback each one waits for. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    /**
     * A callback log shared by the listener and the assertions; each entry is a verb followed by a
     * title, URL or count, for example "moved 1".
     */
    private final List<String> heard = new ArrayList<String>();

    /** Keeps the folder on show as BookmarkView's listener does and notes each answer. */
    private BookmarkManager openManager() {
        final BookmarkManager manager = new BookmarkManager();
        manager.addListener(new IBookmark.BookmarkListenerAdapter() {
            @Override
            public void onChildrenAdded(BookmarkNode parent, List<BookmarkNode> children) {
                // When a folder's children arrive, the manager is pointed at that folder and given
                // the children, so getChildren reflects whichever folder was opened last.
                manager.setCurrentFolder(parent);
                manager.appendChildren(children);
            }

            @Override
            public void onChildAdded(BookmarkNode parent, BookmarkNode child, int index) {
                heard.add("added " + child.title);
            }

            @Override
            public void onNodeMovedOut(BookmarkNode parent, BookmarkNode node, int changed) {
                heard.add("edited " + node.title + " " + changed);
            }

            @Override
            public void onChildrenAddedAt(BookmarkNode parent, List<BookmarkNode> nodes, int changed) {
                heard.add("moved " + changed);
            }

            @Override
            public void onNodeAddedAt(BookmarkNode node, int deleted) {
                heard.add("deleted " + deleted);
            }

            @Override
            public void onNodesReordered(List<BookmarkNode> nodes, int deleted) {
                heard.add("deleted all " + deleted);
            }

            @Override
            public void onNodeSelected(BookmarkNode node, boolean exists) {
                heard.add(node.url + " " + exists);
            }
        });
        return manager;
    }

    /**
     * Opens the folder, settles so that the children callback can load it into the manager, and
     * returns the titles in listing order.
     */
    private List<String> titlesIn(BookmarkManager manager, BookmarkNode folder) {
        manager.openFolder(folder);
        Screen.settle();
        List<String> titles = new ArrayList<String>();
        for (BookmarkNode node : manager.getChildren()) {
            titles.add(node.title);
        }
        return titles;
    }

    @Test
    public void addRenameMoveAndDeleteBookmarksAndFolders() {
        BookmarkManager manager = openManager();
        BookmarkNode root = BookmarkNode.createFolder("Bookmarks");
        BookmarkNode folder = new BookmarkNode(true);
        folder.title = "Trips";
        // moveNode with a new node adds it under the given parent; each add is heard as "added"
        // plus its title, in call order.
        manager.moveNode(root, folder);
        BookmarkNode mark = new BookmarkNode(false);
        mark.title = "Maps";
        mark.url = "http://maps.example/";
        manager.moveNode(root, mark);
        BookmarkNode other = new BookmarkNode(false);
        other.title = "Hotels";
        other.url = "http://hotels.example/";
        manager.moveNode(folder, other);
        Screen.settle();
        assertEquals(Arrays.asList("added Trips", "added Maps", "added Hotels"), heard);
        // The new folder has been given a positive id once it was stored.
        assertTrue(folder.id > 0);
        List<String> rootTitles = titlesIn(manager, root);
        // In the root listing the bookmark comes before the folder, even though the folder was
        // added first.
        assertTrue(rootTitles.indexOf("Maps") < rootTitles.indexOf("Trips"));

        // BookmarkFolderSelectView's folder tree, bookmarks left out.
        BookmarkNode tree = BookmarkNode.createFolder("Bookmarks");
        // Opening a node through the store directly fills that node's children. Only the folder
        // appears, so bookmarks are left out of this tree.
        manager.getBookmarkStore().openNode(tree);
        Screen.settle();
        assertEquals(1, tree.children.size());
        assertEquals("Trips", tree.children.get(0).title);

        // BookmarkOperatorView's edit, then BookmarkView's move of the selection.
        BookmarkNode edited = manager.getChildren().get(manager.getChildren().indexOf(mark));
        edited.title = "Maps & routes";
        // insertNode on an already stored node saves the rename, which is heard as "edited Maps &
        // routes 0".
        manager.insertNode(root, edited);
        // Moving a selection of one node is heard once as "moved 1"; the destination listing then
        // shows the moved bookmark ahead of Hotels.
        manager.moveNodes(folder, Arrays.asList(edited));
        Screen.settle();
        assertEquals(Arrays.asList("Maps & routes", "Hotels"), titlesIn(manager, folder));
        assertFalse(titlesIn(manager, root).contains("Maps & routes"));
        // Entries 3 and 4 follow the three adds; the numbers in them are the counts passed to the
        // callbacks.
        assertEquals(Arrays.asList("edited Maps & routes 0", "moved 1"), heard.subList(3, 5));

        heard.clear();
        // Deletes the bookmark on its own, then the folder as a selection; at this point the
        // folder still holds Hotels.
        manager.deleteNode(edited);
        manager.deleteSelected(Arrays.asList(folder));
        Screen.settle();
        assertFalse(titlesIn(manager, root).contains("Trips"));
        // Asks for the Hotels node after the deletes; false in the callback shows that it was
        // removed together with its folder.
        manager.getBookmark().addNode(other);
        Screen.settle();
        // The folder went with what it held.
        assertEquals(Arrays.asList("deleted 1", "deleted all 1", "http://hotels.example/ false"), heard);
    }
}
