package droid.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import timer.lock.ui.ViewImageActivity;

/**
 * Zoomable image: pinch or double tap zooms (up to 4x), a drag moves the zoomed image, a double
 * tap on a zoomed image returns it to its fitted size. A single tap in the image viewer shows or
 * hides the viewer's bars. While zoomed, the pager around it does not take the drags.
 */
public class TimePhotoView extends ImageView {

	static final float MAX_ZOOM = 4f;

	ScaleType fittedType;
	float zoom = 1f;
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;

	public TimePhotoView(Context context) {
		this(context, null);
	}

	public TimePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/** Multiplies the zoom by factor around (x, y), keeping it between 1x and MAX_ZOOM. */
	void zoomBy(float factor, float x, float y) {
		if (getDrawable() == null)
			return;
		if (getScaleType() != ScaleType.MATRIX) {
			// Starts from the matrix the fitted scale type gives, so the image does not jump.
			fittedType = getScaleType();
			Matrix start = new Matrix(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(start);
		}
		factor = Math.min(factor, MAX_ZOOM / zoom);
		zoom *= factor;
		if (zoom <= 1f) {
			resetZoom();
			return;
		}
		Matrix matrix = new Matrix(getImageMatrix());
		matrix.postScale(factor, factor, x, y);
		setImageMatrix(matrix);
	}

	void resetZoom() {
		zoom = 1f;
		if (fittedType != null)
			setScaleType(fittedType);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Only the image viewer's own pages toggle its bars.
			if (ViewImageActivity.instance != null && getContext() == ViewImageActivity.instance)
				ViewImageActivity.instance.toggleControls();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (zoom > 1f)
				resetZoom();
			else
				zoomBy(2f, e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			if (zoom > 1f) {
				Matrix matrix = new Matrix(getImageMatrix());
				matrix.postTranslate(-dx, -dy);
				setImageMatrix(matrix);
			}
			return true;
		}
	}
}
