package co.jalrizo.corelib;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis for the call screen's card flip. The first half
 * (reverse=true) turns the face away while pushing it back, the second (reverse=false) brings
 * the other face forward; the push depth is half the container's width.
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final boolean mReverse;
	private final View mContainer;
	private float mDepthZ;
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean reverse, View container) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mReverse = reverse;
		mContainer = container;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
		// The container may already be gone (it is weakly held by the caller): use the view's own width.
		mDepthZ = (mContainer != null && mContainer.getWidth() > 0 ? mContainer.getWidth() : width) / 2.0f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolated time, e.g. 0 to 90 degrees at t = 0.5 gives 45.
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		// save/restore keeps the camera's state from building up across frames.
		mCamera.save();
		// reverse moves from depth 0 out to mDepthZ, forward comes back from mDepthZ to 0; e.g.
		// width 400 gives depth 200, and 100 at t = 0.5 either way.
		mCamera.translate(0.0f, 0.0f, mReverse ? mDepthZ * interpolatedTime : mDepthZ * (1.0f - interpolatedTime));
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// Rotates about (mCenterX, mCenterY) rather than the top-left corner: the centre moves to
		// the origin, is transformed, and moves back.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
