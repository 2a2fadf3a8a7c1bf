package jp.cyladex.hifiradar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its host would: Robolectric launches MainActivity with the Wi-Fi radio set from
 * a data file (stubs/wifi.txt, or the file that -Dwifi.data names), shows the three pages in turn,
 * prints each page's panel and writes each page as a PNG under target/, then closes the app and
 * prints the interstitials that its stop showed. Run it with
 * {@code mvn test -Dtest=RadarStart}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarStart {
	private static final String[] PAGES = { "radar", "2.4 GHz channels", "5 GHz channels" };
	private static final int[] VIEWS = { R.id.blueRadar, R.id.greenRadar, R.id.redRadar };
	private static final int[][] PANELS = {
			{ R.id.SSID, R.id.Capa, R.id.Freq, R.id.IPAddress, R.id.LinkSpeed },
			{ R.id.cSSID, R.id.cCapa, R.id.cFreq, R.id.cIPAddress, R.id.cLinkSpeed },
			{ R.id.rSSID, R.id.rCapa, R.id.rFreq, R.id.rIPAddress, R.id.rLinkSpeed } };

	@Test
	public void start() throws Exception {
		loadRadio(new File(System.getProperty("wifi.data", "stubs/wifi.txt")));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.RadarDualView);
		for (int page = 0; page < PAGES.length; page++) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			SurfaceView view = (SurfaceView) activity.findViewById(VIEWS[page]);
			ShadowDisplaySurface.BitmapHolder surface = ShadowDisplaySurface.of(view);
			surface.create();
			Bitmap frame = surface.awaitFrame(10000);
			File png = new File("target/page-" + (page + 1) + ".png");
			writePage(activity.getWindow().getDecorView(), view, frame, png);
			surface.destroy();
			System.out.println("Page " + (page + 1) + " (" + PAGES[page] + ")");
			for (int id : PANELS[page]) {
				System.out.println("  " + ((TextView) activity.findViewById(id)).getText());
			}
			System.out.println("  picture: " + png.getAbsolutePath() + (frame == null ? " (no frame drawn)" : ""));
		}
		controller.pause().stop().destroy();
		for (ShadowLog.LogItem shown : ShadowLog.getLogsForTag("InterstitialAd")) {
			System.out.println("Ad: " + shown.msg);
		}
	}

	/** Lines "ap,SSID,BSSID,capabilities,level,frequency" and "connected,SSID,IP,link speed". */
	private static void loadRadio(File data) throws Exception {
		List<ScanResult> aps = new ArrayList<>();
		for (String line : Files.readAllLines(data.toPath())) {
			String[] f = line.trim().split(",");
			if (f[0].equals("ap")) {
				aps.add(Radio.ap(f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5])));
			} else if (f[0].equals("connected")) {
				Radio.connect(f[1], f[2], Integer.parseInt(f[3]));
			}
		}
		Radio.scan(aps.toArray(new ScanResult[0]));
	}

	/** The window as laid out, with the drawing view's frame over black where its surface shows. */
	private static void writePage(View window, SurfaceView view, Bitmap frame, File png) throws Exception {
		Bitmap page = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		window.draw(canvas);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		canvas.translate(at[0], at[1]);
		canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
		canvas.drawColor(Color.BLACK);
		if (frame != null) {
			canvas.drawBitmap(frame, 0, 0, null);
		}
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
