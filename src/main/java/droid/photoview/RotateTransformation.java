package droid.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that shows a bitmap turned by the given angle in degrees (display only:
 * the file is not changed). The angle is part of the cache id, so each angle is cached apart.
 */
public class RotateTransformation extends BitmapTransformation {

	private float rotateRotationAngle;

	public RotateTransformation(Context context, float rotateRotationAngle) {
		super(context);
		this.rotateRotationAngle = rotateRotationAngle;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateRotationAngle);
		return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(),
				toTransform.getHeight(), matrix, true);
	}

	@Override
	public String getId() {
		return "rotate" + rotateRotationAngle;
	}
}
