package com.galvano.browser.view.draggrid;

import java.util.List;

/**
 * Where the home grid's adapter hands its changes: the new order after a drag, and a tile whose
 * delete button was pressed.
 */
public interface DragGridControllerInterface<T> {
	void onDataReordered(List<T> items);

	void onItemDeleted(int index, Object item);
}
