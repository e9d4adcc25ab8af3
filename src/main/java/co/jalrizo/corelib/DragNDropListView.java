package co.jalrizo.corelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging their handle (R.id.ImageView01, or the whole row if
 * it has none). A copy of the row follows the finger; releasing it drops the row there, and
 * carrying it sideways across most of the list's width removes it.
 */
public class DragNDropListView extends ListView {

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;

	private boolean mDragging = false;
	private int mStartPosition;
	private int mStartX;
	private int mDragY;
	private int mDragOffset;
	private View mDragView;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An alpha of 192 out of 255 draws the dragged copy about three quarters opaque.
		mDragPaint.setAlpha(192);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming the down event here stops the list from scrolling or clicking once a drag
		// starts on a handle.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		if (!mDragging) {
			if (ev.getAction() != MotionEvent.ACTION_DOWN || !startDrag(x, y))
				return super.onTouchEvent(ev);
			return true;
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragY = y;
				if (mDragListener != null) mDragListener.onDrag(x, y, this);
				// Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
				int band = getHeight() / 6;
				if (y < band) smoothScrollBy(-band / 2, 50);
				else if (y > getHeight() - band) smoothScrollBy(band / 2, 50);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				stopDrag(x, y, true);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag(x, y, false);
				break;
		}
		return true;
	}

	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		// Without a drop listener no drag starts at all.
		if (position == INVALID_POSITION || mDropListener == null) return false;
		// pointToPosition gives an adapter position; the child index is that minus the first
		// visible position.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.ImageView01);
		// A row without a visible handle can be dragged from anywhere on it.
		if (handle != null && handle.getVisibility() == View.VISIBLE) {
			Rect hit = new Rect();
			handle.getHitRect(hit);
			// The handle's rect is relative to its parent; move it into this list's coordinates.
			for (View v = (View) handle.getParent(); v != null && v != this; v = (View) v.getParent())
				hit.offset(v.getLeft(), v.getTop());
			if (!hit.contains(x, y)) return false;
		}
		mDragging = true;
		mStartPosition = position;
		mStartX = x;
		mDragY = y;
		// The offset keeps the copy where it was grabbed: touching 20px into a row draws its top
		// 20px above the finger.
		mDragOffset = y - row.getTop();
		mDragView = row;
		// A row that has not been laid out has no size, so no copy is drawn, but the drag still
		// works.
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(mDragBitmap));
		}
		if (mDragListener != null) mDragListener.onStartDrag(row);
		invalidate();
		return true;
	}

	private void stopDrag(int x, int y, boolean drop) {
		mDragging = false;
		// onStopDrag gets the same row as onStartDrag, so its styling can be undone.
		if (mDragListener != null) mDragListener.onStopDrag(mDragView);
		mDragView = null;
		mDragBitmap = null;
		if (drop) {
			// A sideways move beyond two thirds of the width removes the row: on a 900px list,
			// more than 600px.
			if (Math.abs(x - mStartX) > getWidth() * 2 / 3) {
				if (mRemoveListener != null) mRemoveListener.onRemove(mStartPosition);
			} else {
				// The middle x is used, so only the finger's height decides the row.
				int to = pointToPosition(getWidth() / 2, y);
				if (to == INVALID_POSITION) {
					// Above the rows, below them or on a divider: the nearest row above the finger.
					to = getFirstVisiblePosition();
					// This keeps the last row whose top is at or above the finger; above all rows
					// it stays the first visible row.
					for (int i = 0; i < getChildCount(); i++)
						if (getChildAt(i).getTop() <= y) to = getFirstVisiblePosition() + i;
				}
				// Dropping back on the starting row moves nothing.
				if (to != mStartPosition) mDropListener.onDrop(mStartPosition, to);
			}
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The copy is drawn after the children, so it floats above them.
		if (mDragging && mDragBitmap != null)
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
	}
}
