package com.galvano.browser.view.draggrid;

/**
 * What DragGridView asks of its adapter while a tile is dragged.
 */
public interface DragGridBaseAdapter {
	void moveItem(int oldPosition, int newPosition);

	/**
	 * The tile at this position is drawn empty while it is dragged; -1 shows all.
	 */
	void setHiddenPosition(int position);

	boolean isEmptySlot(int position);

	void saveItems();

	void cancelEdit();
}
