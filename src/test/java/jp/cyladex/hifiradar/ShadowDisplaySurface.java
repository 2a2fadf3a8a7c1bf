package jp.cyladex.hifiradar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the display for the drawing views. Robolectric's surface never becomes ready and never
 * gives a canvas; this one draws into a bitmap of the view's size and tells the view when its
 * surface is created and destroyed, as Android does.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static BitmapHolder of(SurfaceView view) {
		return ((ShadowDisplaySurface) Shadow.extract(view)).holder;
	}

	public class BitmapHolder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<>();
		private volatile Bitmap surface;
		private Bitmap frame;

		/** The surface is ready: a bitmap of the laid-out view's size, then the view's callbacks. */
		public void create() {
			int w = view.getWidth(), h = view.getHeight();
			synchronized (this) {
				frame = null;
				surface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			for (Callback c : new ArrayList<>(callbacks)) {
				c.surfaceCreated(this);
				c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
			}
		}

		public void destroy() {
			for (Callback c : new ArrayList<>(callbacks)) {
				c.surfaceDestroyed(this);
			}
			surface = null;
		}

		/** The first frame posted since create, or null when none came within the time. */
		public synchronized Bitmap awaitFrame(long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			while (frame == null && System.currentTimeMillis() < end) {
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
			return frame;
		}

		@Override
		public Canvas lockCanvas() {
			Bitmap s = surface;
			return s == null ? null : new Canvas(s);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			if (surface != null) {
				frame = surface.copy(Bitmap.Config.ARGB_8888, false);
				notifyAll();
			}
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
