package co.jalrizo.corelib;

/**
 * Told by DragNDropListView when a row was dragged off sideways, which removes it.
 */
public interface RemoveListener {

	void onRemove(int which);
}
