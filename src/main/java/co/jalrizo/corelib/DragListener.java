package co.jalrizo.corelib;

import android.view.View;
import android.widget.ListView;

/**
 * Lets the screen style the row being dragged by DragNDropListView and follow the finger.
 */
public interface DragListener {

	void onStartDrag(View itemView);

	/**
	 * x and y come from the move event and are in listView's coordinates.
	 */
	void onDrag(int x, int y, ListView listView);

	void onStopDrag(View itemView);
}
