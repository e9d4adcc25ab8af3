package co.jalrizo.corelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;

/**
 * A favourites slot that names itself in its context-menu info, so the menu handler knows which
 * of the twelve slots was long-pressed.
 */
public class ImageViewWithContextMenuInfo extends ImageView {

	public ImageViewWithContextMenuInfo(Context context) {
		super(context);
	}

	public ImageViewWithContextMenuInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewWithContextMenuInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * ImageView returns null here by default. This lets the menu handler reach the pressed slot
	 * through menuInfo.
	 */
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return new ImageViewContextMenuInfo(this);
	}

	public static class ImageViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
		/**
		 * The long-pressed view; the handler tells the slots apart by it.
		 */
		public View targetView;

		public ImageViewContextMenuInfo(View v) {
			targetView = v;
		}
	}
}
