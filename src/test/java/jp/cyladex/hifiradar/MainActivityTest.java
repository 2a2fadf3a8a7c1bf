/*
 * Runs MainActivity in Robolectric with ShadowDisplaySurface and checks the pager's three pages,
 * the connection panel on each page, and the response to an AP-change broadcast. It also checks
 * the Wi-Fi-off warning and the ads across stops and page swipes. launch builds and resumes the
 * activity, then idles the main looper so that posted work has run before anything is asserted.
 * Connection data comes from Radio and is set before launch, or before the change broadcast in
 * that test. ShadowBanner replaces AdView's destroy so a test can see which banners were
 * destroyed.
 */
package jp.cyladex.hifiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurface.class)
public class MainActivityTest {
	/**
	 * Must match exactly the action the app listens for when the connected AP changes.
	 */
	private static final String CHANGE_AP = "jp.cyladex.hifiradar.HiFIRadarActivity.ACTION_CHANGE_AP";

	private static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertPanel(MainActivity a, int[] ids, String... expected) {
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], text(a, ids[i]));
		}
	}

	@Test
	public void startShowsThreePagesInOrderAndTheSlideHintOnce() throws Exception {
		// firstShow is static and is set to true here, so whether the slide hint shows does not
		// depend on which tests ran before.
		Field firstShow = BlueRadarView.class.getDeclaredField("firstShow");
		firstShow.setAccessible(true);
		firstShow.set(null, true);
		MainActivity a = launch().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.RadarDualView);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(a.findViewById(R.id.blueRadar) instanceof HiFiRadarView);
		assertTrue(a.findViewById(R.id.greenRadar) instanceof HiFiChannelView);
		// The pager is moved to page 2 so that its view exists before it is looked up.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.findViewById(R.id.redRadar) instanceof HiFiChannel5GView);
		assertEquals("<<<--- Please Slide --->>>", ShadowToast.getTextOfLatestToast());
		launch();
		// The second launch shows no new toast, so the count stays at 1.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void everyPanelShowsTheConnectedNetwork() throws Exception {
		// Two scan entries share the SSID Home. The panel shows WPA2-PSK-CCMP and channel 6, which
		// belong to the 2437 MHz entry, the first Home in the list.
		Radio.scan(Radio.ap("Other", "02:00:00:00:00:02", "[WEP][ESS]", -70, 5180),
				Radio.ap("Home", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
				Radio.ap("Home", "02:00:00:00:00:03", "[WEP][ESS]", -60, 5200));
		Radio.connect("Home", "192.168.1.20", 72);
		MainActivity a = launch().get();
		((ViewPager) a.findViewById(R.id.RadarDualView)).setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		String[] shown = { "SSID: Home", "WPA2-PSK-CCMP", "Channel: 6 ch", "IPAddr: 192.168.1.20", "Link: 72 Mbps" };
		assertPanel(a, new int[] { R.id.SSID, R.id.Capa, R.id.Freq, R.id.IPAddress, R.id.LinkSpeed }, shown);
		assertPanel(a, new int[] { R.id.cSSID, R.id.cCapa, R.id.cFreq, R.id.cIPAddress, R.id.cLinkSpeed }, shown);
		assertPanel(a, new int[] { R.id.rSSID, R.id.rCapa, R.id.rFreq, R.id.rIPAddress, R.id.rLinkSpeed }, shown);
	}

	@Test
	public void panelSaysOpenForEssOnlyAndPlaceholdersAfterAChangeToAnUnscannedNetwork() throws Exception {
		Radio.scan(Radio.ap("Cafe", "02:00:00:00:00:01", "[ESS]", -50, 2412));
		Radio.connect("Cafe", "10.0.0.5", 54);
		MainActivity a = launch().get();
		assertEquals("Open", text(a, R.id.Capa));
		assertEquals("Channel: 1 ch", text(a, R.id.cFreq));

		// Elsewhere is not in the scan results. After the broadcast, the security field reads
		// Disconnected and the channel reads None, while the IP and link speed still update.
		Radio.connect("Elsewhere", "10.0.0.6", 65);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CHANGE_AP));
		shadowOf(Looper.getMainLooper()).idle();
		assertPanel(a, new int[] { R.id.SSID, R.id.Capa, R.id.Freq, R.id.IPAddress, R.id.LinkSpeed },
				"SSID: Elsewhere", "Disconnected", "Channel: None", "IPAddr: 10.0.0.6", "Link: 65 Mbps");
		assertEquals("Disconnected", text(a, R.id.cCapa));
	}

	@Test
	public void wifiOffShowsTheWarning() throws Exception {
		// Wi-Fi is turned off before launch, so the warning appears while the activity starts.
		Radio.wifi().setWifiEnabled(false);
		launch();
		assertEquals("Please turn on the WiFi.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void interstitialShowsOnTheFirstStopAndNotAgainWithin15Seconds() {
		ActivityController<MainActivity> c = launch();
		c.pause().stop();
		// ShadowLog holds one line for each interstitial shown. The first stop shows one, and the
		// second stop within 15 s adds none.
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		c.restart().resume().pause().stop();
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	/** Records the banners that were destroyed. */
	@Implements(value = AdView.class, isInAndroidSdk = false)
	public static class ShadowBanner extends ShadowView {
		/**
		 * The list is static, so it keeps the banners destroyed by every test that uses this
		 * shadow.
		 */
		static final List<AdView> destroyed = new ArrayList<>();
		@RealObject
		private AdView banner;

		/**
		 * Replaces the stub's destroy so that it only records which banner was destroyed.
		 */
		@Implementation
		protected void destroy() {
			destroyed.add(banner);
		}
	}

	@Test
	@Config(shadows = ShadowBanner.class, instrumentedPackages = "com.google.android.gms.ads")
	public void aPageShownAgainAfterASwipeAwayDestroysItsOldBanner() {
		MainActivity a = launch().get();
		// The blue page's banner is the first child of its ad frame.
		AdView first = (AdView) ((FrameLayout) a.findViewById(R.id.AdMobBlue)).getChildAt(0);
		ViewPager pager = (ViewPager) a.findViewById(R.id.RadarDualView);
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Moving to page 2 puts page 0 outside the pager's kept range, and moving back builds page
		// 0 again, which should destroy its first banner.
		pager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowBanner.destroyed.contains(first));
	}
}
