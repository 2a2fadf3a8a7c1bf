/*
 * Exercises the access point details screen: what it shows for the extras the drawing views put,
 * the broadcasts it sends, and the Connect flow against Robolectric's Wi-Fi shadow. Connect on a
 * secured AP with no stored network opens the password dialog for a result. connectWithPassword
 * answers that dialog, reads the network the answer stored, then cancels the progress dialog and
 * joins the connect thread so the thread does not outlive the test. Connect on an open AP either
 * ends in the result message, whose OK broadcasts and finishes, or fails and asks for a password.
 * awaitStarted polls because the start can be posted after the click returns.
 */
package jp.cyladex.hifiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HiFiApInfoTest {
	/**
	 * These action strings are compared exactly, letter case included, with the actions of the
	 * broadcasts the screen sends.
	 */
	private static final String WAITFLAG = "jp.cyladex.hifiradar.HiFIRadarView.ACTION_WAIT_FLAG";
	private static final String CHANGE_AP = "jp.cyladex.hifiradar.HiFIRadarActivity.ACTION_CHANGE_AP";

	/** Opens the details as the drawing views do, with the extras they put. */
	private static HiFiApInfo open(String ssid, String cap, int freq, int rssi) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HiFiApInfo.class);
		i.putExtra("SSID", ssid);
		i.putExtra("BSSID", "02:00:00:00:00:07");
		i.putExtra("Cap", cap);
		i.putExtra("Freq", freq);
		i.putExtra("RSSI", rssi);
		return Robolectric.buildActivity(HiFiApInfo.class, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the activity has started another one for a result. */
	private static ShadowActivity.IntentForResult awaitStarted(Activity a, long millis) throws Exception {
		// The deadline uses the wall clock because connect work can run on another thread. Each
		// pass idles the main looper so that posted starts happen, then sleeps 50 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing was started");
	}

	private static WifiConfiguration stored(String ssid) {
		for (WifiConfiguration c : Radio.wifi().getConfiguredNetworks()) {
			// Stored configurations keep the SSID inside double quotes, so Home is matched as
			// "Home". This returns null when no stored network has that SSID.
			if (c.SSID.equals("\"" + ssid + "\"")) {
				return c;
			}
		}
		return null;
	}

	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		// Every broadcast the application has sent so far is collected, in the order it was sent.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	/** Taps Connect on a secured AP with no stored network, then answers the password dialog. */
	private static WifiConfiguration connectWithPassword(String ssid, String cap, String type,
			String password, int check) throws Exception {
		HiFiApInfo a = open(ssid, cap, 2437, -60);
		a.findViewById(R.id.connectBtn).performClick();
		ShadowActivity.IntentForResult asked = awaitStarted(a, 5000);
		assertEquals(HiFiConnectInfo.class.getName(), asked.intent.getComponent().getClassName());
		// The cap extra is the short type the screen derives from the capabilities: WPA for
		// [WPA2-PSK-CCMP][ESS] and WEP for [WEP][ESS].
		assertEquals(type, asked.intent.getStringExtra("cap"));
		Intent answer = new Intent().putExtra("password", password).putExtra("check", check);
		// This delivers the answer as if the dialog had returned RESULT_OK. The stored network is
		// read right after it.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, answer);
		WifiConfiguration stored = stored(ssid);
		// Stops the connect attempt that the answer started.
		Thread attempt = a.progressThread;
		a.progressDialog.cancel();
		// The join waits at most 5 s for the cancelled attempt's thread to end.
		attempt.join(5000);
		return stored;
	}

	@Test
	public void detailsShowTheApAndCloseResumesTheRadar() {
		// Robolectric's signal level: this share of the highest level, whatever the RSSI.
		ShadowWifiManager.setSignalLevelInPercent(2 / 3f);
		HiFiApInfo a = open("Lounge", "[WPA2-PSK-CCMP][WPS][ESS]", 2437, -50);
		assertEquals("Lounge", text(a, R.id.ssidinfo));
		assertEquals("02:00:00:00:00:07", text(a, R.id.bssidinfo));
		// The bracket groups are joined with spaces and [ESS] is dropped, so
		// [WPA2-PSK-CCMP][WPS][ESS] becomes WPA2-PSK-CCMP WPS.
		assertEquals("WPA2-PSK-CCMP WPS", text(a, R.id.securityinfo));
		assertEquals("6", text(a, R.id.channelinfo));
		assertEquals("2437 MHz", text(a, R.id.freqinfo));
		assertEquals("-50 dBm", text(a, R.id.levelinfo));
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView1)).getDrawable();
		// With the level fixed at two thirds of the highest, the icon is the one made from icon2.
		assertEquals(R.drawable.icon2, shadowOf(icon.getBitmap()).getCreatedFromResId());

		a.findViewById(R.id.closeBtn).performClick();
		// Close sends the wait flag broadcast and finishes the screen.
		assertTrue(broadcasts().contains(WAITFLAG));
		assertTrue(a.isFinishing());
	}

	@Test
	public void detailsSayOpenForEssOnlyAndQuestionMarkForChannel14() {
		HiFiApInfo a = open("Cafe", "[ESS]", 2484, -95);
		assertEquals("Open", text(a, R.id.securityinfo));
		// Channel 14 at 2484 MHz is shown as ? on this screen.
		assertEquals("?", text(a, R.id.channelinfo));
	}

	@Test
	public void wpaPasswordIsStoredQuoted() throws Exception {
		WifiConfiguration c = connectWithPassword("Home", "[WPA2-PSK-CCMP][ESS]", "WPA", "secret99", 1);
		assertNotNull(c);
		// A WPA key is wrapped in double quotes before it is stored as the pre-shared key.
		assertEquals("\"secret99\"", c.preSharedKey);
	}

	@Test
	public void wepKeyIsStoredAsTypedWhenHexAndQuotedWhenAscii() throws Exception {
		// Check 0 is hex, the value the dialog reports for its Hex button, so the key is stored as
		// typed. Check 1 is ASCII, so the key is stored in quotes.
		WifiConfiguration hex = connectWithPassword("Old", "[WEP][ESS]", "WEP", "0123456789", 0);
		assertEquals("0123456789", hex.wepKeys[0]);
		// A WEP network uses key management NONE and keeps its key in wepKeys[0].
		assertTrue(hex.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		WifiConfiguration ascii = connectWithPassword("Older", "[WEP][ESS]", "WEP", "abcde", 1);
		assertEquals("\"abcde\"", ascii.wepKeys[0]);
	}

	@Test
	public void openApIsAddedAndConnectedAndTheResultsOkResumesTheApp() throws Exception {
		HiFiApInfo a = open("Cafe", "[ESS]", 2412, -60);
		a.findViewById(R.id.connectBtn).performClick();
		// An open AP needs no dialog, so the next start is the result message. The 40 s bound
		// leaves room for the connect attempt's own waiting.
		ShadowActivity.IntentForResult result = awaitStarted(a, 40000);
		assertEquals(HiFiResultMessage.class.getName(), result.intent.getComponent().getClassName());
		assertEquals("Connected", result.intent.getStringExtra("msg"));
		assertNotNull(stored("Cafe"));
		// The details screen stays open until the result message comes back.
		assertFalse(a.isFinishing());

		shadowOf(a).receiveResult(result.intent, Activity.RESULT_OK, null);
		// OK on the message sends both the wait flag and the change-AP broadcast before the screen
		// finishes.
		assertTrue(broadcasts().containsAll(List.of(WAITFLAG, CHANGE_AP)));
		assertTrue(a.isFinishing());
	}

	@Test
	public void openApThatCannotBeAddedFailsAtOnceAndAsksForAPassword() throws Exception {
		// This makes addNetwork fail in the shadow, so the open network cannot be stored.
		shadowOf(Radio.wifi()).setAddNetworkFailure();
		HiFiApInfo a = open("Cafe", "[ESS]", 2412, -60);
		a.findViewById(R.id.connectBtn).performClick();
		ShadowActivity.IntentForResult asked = awaitStarted(a, 5000);
		assertEquals(HiFiConnectInfo.class.getName(), asked.intent.getComponent().getClassName());
		// An [ESS]-only AP is passed to the dialog with cap OPEN.
		assertEquals("OPEN", asked.intent.getStringExtra("cap"));
	}

	@Test
	public void noDnsServerMeansTheConnectFailsAndAsksForAPassword() throws Exception {
		File props = new File("target/getprop.properties"); // read by stubs/getprop: no net.dns1
		// The empty file leaves net.dns1 without a value. The finally block deletes the file so
		// later tests are not affected by it.
		props.createNewFile();
		try {
			HiFiApInfo a = open("Cafe", "[ESS]", 2412, -60);
			a.findViewById(R.id.connectBtn).performClick();
			ShadowActivity.IntentForResult asked = awaitStarted(a, 45000);
			assertEquals(HiFiConnectInfo.class.getName(), asked.intent.getComponent().getClassName());
		} finally {
			props.delete();
		}
	}
}
