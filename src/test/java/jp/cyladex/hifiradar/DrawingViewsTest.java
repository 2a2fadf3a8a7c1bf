/*
 * Checks that each of the three drawing views maps a touch to the access point label it drew, and
 * that recreating a surface ends the old draw thread. drawPage puts one access point into the
 * Wi-Fi shadow, launches MainActivity and switches the pager to the wanted page without animation.
 * It then runs the main looper, creates the surface through ShadowDisplaySurface and waits up to
 * 10 s for a first frame. tap sends a down/up pair and returns the next activity started, or null.
 * surface stays in a field so that closeSurface can destroy it after each test.
 */
package jp.cyladex.hifiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** A tap on an AP's label in each drawing view opens that AP's details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewsTest {
	/**
	 * Set by drawPage and read by tap, which asks this activity's shadow for the next activity it
	 * started.
	 */
	private MainActivity activity;
	/**
	 * Kept so the surface can be destroyed after the test and the view hears that its surface is
	 * gone; it is null when the test already destroyed it.
	 */
	private ShadowDisplaySurface.BitmapHolder surface;

	/** Launches the app with one AP at -65 dBm (half the view's height), shows the page, draws. */
	private SurfaceView drawPage(int page, int viewId, int frequency) throws Exception {
		Radio.scan(Radio.ap("Lounge", "02:00:00:00:00:09", "[WPA2-PSK-CCMP][ESS]", -65, frequency));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.RadarDualView)).setCurrentItem(page, false);
		// Lets the pager lay out and attach the chosen page before its view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView view = (SurfaceView) activity.findViewById(viewId);
		surface = ShadowDisplaySurface.of(view);
		surface.create();
		// A null frame means the view drew nothing within 10 s, so the test fails here rather than
		// at a tap that finds nothing.
		assertNotNull(surface.awaitFrame(10000));
		return view;
	}

	private Intent tap(SurfaceView view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Both events share one time and one position, so the view sees a tap with no movement.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// This returns null when the tap opened nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertDetailsOfLounge(Intent details, int frequency) {
		assertNotNull(details);
		assertEquals(HiFiApInfo.class.getName(), details.getComponent().getClassName());
		assertEquals("Lounge", details.getStringExtra("SSID"));
		assertEquals(-65, details.getIntExtra("RSSI", 0));
		assertEquals("02:00:00:00:00:09", details.getStringExtra("BSSID"));
		assertEquals("[WPA2-PSK-CCMP][ESS]", details.getStringExtra("Cap"));
		assertEquals(frequency, details.getIntExtra("Freq", 0));
	}

	@After
	public void closeSurface() {
		if (surface != null) {
			surface.destroy();
		}
	}

	@Test
	public void radarTapOnALabelOpensItsDetailsAndElsewhereNothing() throws Exception {
		SurfaceView view = drawPage(0, R.id.blueRadar, 2437);
		// The point (5, 5) is in the corner, away from the label, so no activity should start.
		assertNull(tap(view, 5, 5));
		// A tap 10 px right of the centre at half the height is expected to land on the label.
		assertDetailsOfLounge(tap(view, view.getWidth() / 2 + 10, view.getHeight() / 2), 2437);
	}

	@Test
	public void channelViewTapOnALabelInItsChannelColumnOpensItsDetails() throws Exception {
		SurfaceView view = drawPage(1, R.id.greenRadar, 2437);
		// The columns start 40 px in and split width minus 80 into 13 gaps for channels 1 to 14.
		// Channel 6 is 5 gaps past channel 1, so in a 480 px wide view it sits at 40 + 5 * 400 /
		// 13, about 193.8 px.
		float channel6 = 40 + 5 * (view.getWidth() - 80) / 13f;
		assertDetailsOfLounge(tap(view, channel6 + 10, view.getHeight() / 2), 2437);
	}

	@Test
	public void channel5GViewTapOnALabelInItsChannelColumnOpensItsDetails() throws Exception {
		SurfaceView view = drawPage(2, R.id.redRadar, 5500);
		// The 5 GHz axis has 19 gaps and channel 100 is 8 gaps past the first column. In a 480 px
		// wide view that is 40 + 8 * 400 / 19, about 208.4 px.
		float channel100 = 40 + 8 * (view.getWidth() - 80) / 19f;
		assertDetailsOfLounge(tap(view, channel100 + 10, view.getHeight() / 2), 5500);
	}

	@Test
	public void aSurfaceRecreatedWhileTheDrawThreadSleepsEndsThatThread() throws Exception {
		int[][] pages = { { 0, R.id.blueRadar }, { 1, R.id.greenRadar }, { 2, R.id.redRadar } };
		for (int[] page : pages) {
			SurfaceView view = drawPage(page[0], page[1], 2437);
			// Each drawing view keeps its draw thread in a private field named thread, which is
			// read here by reflection.
			Field thread = view.getClass().getDeclaredField("thread");
			thread.setAccessible(true);
			Thread first = (Thread) thread.get(view);
			surface.destroy();
			surface.create();
			assertNotNull(surface.awaitFrame(10000));
			first.interrupt(); // ends its 8 s sleep
			// The join waits at most 3 s, so a thread that never ends fails the assertion below
			// instead of hanging the run.
			first.join(3000);
			assertFalse(view.getClass().getSimpleName(), first.isAlive());
			surface.destroy();
		}
		// Every surface was already destroyed inside the loop, so clearing the field stops
		// closeSurface from destroying the last one a second time.
		surface = null;
	}
}
