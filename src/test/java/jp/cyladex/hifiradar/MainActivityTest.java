package jp.cyladex.hifiradar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurface.class)
public class MainActivityTest {

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bluePanelShowsTheConnectedNetwork() throws Exception {
		Radio.scan(Radio.ap("Other", "00:00:00:00:00:02", "[WEP][ESS]", -70, 5180),
				Radio.ap("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437));
		Radio.connect("Home", "192.168.1.20", 72);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity a = c.get();
		assertEquals("SSID: Home", text(a, R.id.SSID));
		assertEquals("WPA2-PSK-CCMP", text(a, R.id.Capa));
		assertEquals("Channel: 6 ch", text(a, R.id.Freq));
		assertEquals("IPAddr: 192.168.1.20", text(a, R.id.IPAddress));
		assertEquals("Link: 72 Mbps", text(a, R.id.LinkSpeed));
	}
}
