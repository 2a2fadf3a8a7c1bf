/*
 * Drives the password dialog and the result-message screen under Robolectric. Each test builds the
 * activity from an intent, clicks its buttons, then reads the result code and result intent the
 * activity set before it finished. askPassword builds the dialog with an optional cap extra.
 * okWith types a password, optionally clicks a format button, presses OK and checks for RESULT_OK
 * and finishing before it returns the result intent. The tests then check the password and check
 * extras, whether the format choice shows for each cap value, and the cancel and back paths.
 */
package jp.cyladex.hifiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The password dialog (HiFiConnectInfo) and the result message (HiFiResultMessage). */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * A null cap puts no extra at all, so the dialog sees the key as absent rather than as some
	 * string value.
	 */
	private static HiFiConnectInfo askPassword(String cap) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HiFiConnectInfo.class);
		if (cap != null) {
			i.putExtra("cap", cap);
		}
		// setup() runs create, start and resume, so the layout's views can be found with
		// findViewById once this returns.
		return Robolectric.buildActivity(HiFiConnectInfo.class, i).setup().get();
	}

	private static Intent okWith(HiFiConnectInfo a, String password, int formatButton) {
		((TextView) a.findViewById(R.id.ConnectPassword)).setText(password);
		// A formatButton of 0 skips the click and keeps the dialog's default format, which the
		// first test shows is reported as check 1.
		if (formatButton != 0) {
			a.findViewById(formatButton).performClick();
		}
		a.findViewById(R.id.ConnectOKBtn).performClick();
		// This is checked inside the helper, so every caller also proves that OK both set
		// RESULT_OK and finished the dialog.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		return shadowOf(a).getResultIntent();
	}

	@Test
	public void passwordOkReturnsThePasswordAndItsFormat() {
		Intent ascii = okWith(askPassword("WEP"), "abcde", 0);
		assertEquals("abcde", ascii.getStringExtra("password"));
		// With no format click the dialog reports check 1; the Hex click below changes it to 0.
		assertEquals(1, ascii.getIntExtra("check", -1));
		Intent hex = okWith(askPassword("WEP"), "0a1b2c3d4e", R.id.Hex);
		assertEquals("0a1b2c3d4e", hex.getStringExtra("password"));
		assertEquals(0, hex.getIntExtra("check", -1));
	}

	@Test
	public void formatChoiceIsHiddenForWpaOnly() {
		assertEquals(View.GONE, askPassword("WPA").findViewById(R.id.hexorascii).getVisibility());
		assertEquals(View.VISIBLE, askPassword("WEP").findViewById(R.id.hexorascii).getVisibility());
		// A missing cap is treated like WEP, not WPA: the hex-or-ASCII choice stays visible.
		assertEquals(View.VISIBLE, askPassword(null).findViewById(R.id.hexorascii).getVisibility());
	}

	@Test
	public void passwordCancelReturnsCanceled() {
		HiFiConnectInfo a = askPassword("WPA");
		a.findViewById(R.id.ConnectCancelBtn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void resultMessageShowsTheMessageAndOkReturnsOk() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HiFiResultMessage.class).putExtra("msg", "Connected");
		HiFiResultMessage a = Robolectric.buildActivity(HiFiResultMessage.class, i).setup().get();
		assertEquals("Connected", ((TextView) a.findViewById(R.id.resultMSG)).getText().toString());
		a.findViewById(R.id.resultOKBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void resultMessageLeftWithoutOkReturnsCanceled() {
		// The activity is built without an intent, so there is no msg extra and the message view
		// shows its placeholder, None.
		ActivityController<HiFiResultMessage> c = Robolectric.buildActivity(HiFiResultMessage.class).setup();
		assertEquals("None", ((TextView) c.get().findViewById(R.id.resultMSG)).getText().toString());
		// Going back without pressing OK leaves RESULT_CANCELED, which is the result code an
		// Android activity has by default.
		c.get().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}
}
