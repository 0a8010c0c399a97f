package velrezo.applock;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on the given SurfaceView, so the camera can take the intruder photo.
 * The preview follows the surface: it starts when the surface exists and stops when it goes.
 */
public class SelfiePreview extends ViewGroup implements SurfaceHolder.Callback {

	SurfaceHolder holder;
	Camera camera;

	public SelfiePreview(Context context, SurfaceView surfaceView) {
		super(context);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		if (camera != null && holder.getSurface() != null && holder.getSurface().isValid()) {
			startPreview();
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		if (camera != null) startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// The activity may already have released the camera.
		try {
			if (camera != null) camera.stopPreview();
		} catch (RuntimeException e) {
		}
	}
}
