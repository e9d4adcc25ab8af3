/*
 * Clips the image view's drawing to the largest circle centred in the view, and rebuilds the path
 * on each draw so that size changes are followed.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Contact photo drawn inside a circle, whatever image or scale type it is given.
 */
public class RoundedImageView extends ImageView {
	private final Path mClip = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		mClip.reset();
		mClip.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		// Saving before the clip and restoring to that count afterwards keeps the circle from
		// clipping whatever the parent draws next.
		int saved = canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
