package co.jalrizo.corelib;

/**
 * Told by DragNDropListView where a dragged row was released, so the list order can follow.
 */
public interface DropListener {

	/**
	 * from is the row's position when the drag started, to the position where it was released.
	 */
	void onDrop(int from, int to);
}
