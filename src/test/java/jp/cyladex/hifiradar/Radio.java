/*
 * Static helpers that write into Robolectric's Wi-Fi shadow of the application's WifiManager. scan
 * replaces the scan results and connect replaces the connection info, so each call overrides the
 * one before rather than adding to it. Tests call them before launching an activity or before a
 * change broadcast, so the app reads the new values.
 */
package jp.cyladex.hifiradar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

/** Sets what Robolectric's Wi-Fi shadow reports: the scanned access points and the connection. */
final class Radio {

	private Radio() {
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	static ScanResult ap(String ssid, String bssid, String capabilities, int level, int frequency) {
		return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, frequency);
	}

	/**
	 * Calling this with no access points leaves an empty list of scan results.
	 */
	static void scan(ScanResult... aps) {
		shadowOf(wifi()).setScanResults(Arrays.asList(aps));
	}

	/**
	 * getByName parses a dotted IP literal without a DNS lookup, and throws for text it cannot
	 * parse.
	 */
	static void connect(String ssid, String ip, int linkSpeed) throws Exception {
		// A new WifiInfo is made on every call, so no field of an earlier connection carries over.
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		shadow.setSSID(ssid);
		shadow.setInetAddress(InetAddress.getByName(ip));
		shadow.setLinkSpeed(linkSpeed);
		shadowOf(wifi()).setConnectionInfo(info);
	}
}
