/*
 * Shows the details of one scanned access point, taken from the launching intent's extras, and
 * connects to it on request. The connect button shows a cancellable spinner and starts
 * ProgressThread. That thread finds or creates a saved configuration, switches the device to it
 * and polls DNS reachability, then posts 0, 1 or -1 to the handler on the UI thread. The handler
 * either opens HiFiConnectInfo for a password, whose result onActivityResult writes with setAPinfo
 * before retrying, or opens HiFiResultMessage, after which the activity broadcasts and finishes.
 * netId, add_netId, canceled and RetryCount carry state between these steps.
 */
package jp.cyladex.hifiradar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.List;

// ネットワーク情報を表示するクラスです。
public class HiFiApInfo extends Activity implements View.OnClickListener {
	// Display Message
	private static final String OK_MSG = "Connected";
	private static final String NG_MSG = "Could not connect";
	/**
	 * Request codes let onActivityResult tell the password screen apart from the result message
	 * screen.
	 */
	private static final int REQUEST_CONNECT = 0;
	private static final int REQUEST_RESULTMSG = 1;

	/**
	 * HiFiChannel5GView clears its waitFlag on this broadcast, so sending it resumes that view's
	 * scanning.
	 */
	private static final String WAITFLAG = "jp.cyladex.hifiradar.HiFIRadarView.ACTION_WAIT_FLAG";
	private static final String CHANGE_AP = "jp.cyladex.hifiradar.HiFIRadarActivity.ACTION_CHANGE_AP";

	ImageButton okbutton;
	ImageButton connectbutton;
	ProgressDialog progressDialog;
	ProgressThread progressThread = null;
	/**
	 * Counts failed attempts with result 1; it is only incremented, so only the first such failure
	 * leads to a password prompt.
	 */
	int RetryCount = 0;

	private String ssid = null;
	/**
	 * -1 means no configuration id is known yet; it is reset to -1 after a successful connect or
	 * after removing an added network.
	 */
	private int netId = -1;
	private String capabilities = null;
	/**
	 * True when this activity added the network itself, so a failed attempt removes it again.
	 */
	private boolean add_netId = false;
	private String CAP = null; // WPA, WEP, OPEN のいずれか。

	private boolean canceled = false; // 接続処理がキャンセルされたか。

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hifiapinfoex);

		okbutton = (ImageButton) findViewById(R.id.closeBtn);
		okbutton.setOnClickListener(this);

		connectbutton = (ImageButton) findViewById(R.id.connectBtn);
		connectbutton.setOnClickListener(this);

		String bssid = null;
		int freq = 0;
		int rssi = 0;

		// 他Viewからの呼び出し時に実行している場合はIntent情報を引き継ぐ
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ssid = extras.getString("SSID");
			bssid = extras.getString("BSSID");
			capabilities = extras.getString("Cap");
			freq = extras.getInt("Freq");
			rssi = extras.getInt("RSSI");
		}

		// "["を削除
		capabilities = capabilities.replace("[", "");
		// "]"を空白に置換
		capabilities = capabilities.replace("]", " ");
		// "ESS"を削除
		capabilities = capabilities.replace("ESS", "");
		// 文字列両端の空白を削除
		capabilities = capabilities.trim();

		// Example: "[WPA2-PSK-CCMP][ESS]" becomes "WPA2-PSK-CCMP  " after the replacements and
		// "WPA2-PSK-CCMP" after trim, which contains "WPA"; a plain "[ESS]" ends up empty and is
		// shown as Open.
		if (capabilities == null || capabilities.length() == 0)
			capabilities = "Open";

		// 暗号化の種類(OPEN or WEP or WPA)
		if (capabilities.contains("WPA"))
			CAP = "WPA";
		else if (capabilities.contains("WEP"))
			CAP = "WEP";
		else
			CAP = "OPEN";

		// TextViewの作成（AP情報表示用）
		TextView t = (TextView) findViewById(R.id.ssidinfo);
		TextView b = (TextView) findViewById(R.id.bssidinfo);
		TextView c = (TextView) findViewById(R.id.securityinfo);
		TextView f = (TextView) findViewById(R.id.channelinfo);
		TextView s = (TextView) findViewById(R.id.freqinfo);
		TextView l = (TextView) findViewById(R.id.levelinfo);

		ImageView wifi_icon = (ImageView) findViewById(R.id.imageView1);

		// TextViewの設定
		t.setText(ssid);
		b.setText(bssid);
		c.setText(capabilities);
		String chStr = MyUtil.getChannelNumber(freq);
		// 14chはチャンネル不明とする
		if (chStr.equals("14"))
			chStr = "?";
		f.setText(chStr);
		s.setText(String.valueOf(freq) + " MHz");
		l.setText(String.valueOf(rssi) + " dBm");

		Resources res = getResources();
		// calculateSignalLevel with 4 levels returns 0 to 3, which indexes the four icons below.
		int wifi_level = WifiManager.calculateSignalLevel(rssi, 4);
		int wifi_signal_icon[] = { R.drawable.icon0, R.drawable.icon1,
				R.drawable.icon2, R.drawable.icon3 };
		Bitmap wifi_icon_bmp = BitmapFactory.decodeResource(res,
				wifi_signal_icon[wifi_level]);
		wifi_icon.setImageBitmap(wifi_icon_bmp);
	}

	// クリックイベントのオーバーライド
	public void onClick(View v) {
		if (v == okbutton) {
			Intent i = new Intent(WAITFLAG);
			sendBroadcast(i);
			this.finish();
		} else if (v == connectbutton) {
			this.myshowDialog();
		}
	}

	private void myshowDialog() {
		// Each attempt creates a new dialog and a new thread; this runs both from the connect
		// button and after the password screen returns.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true); // true:"Back"ボタンでキャンセルを許可。falseで不許可
		progressDialog.setMessage("Connecting...");

		// キャンセルされた
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (progressThread != null) {
							canceled = true;
							// Setting STATE_DONE only makes ConnectAP leave its wait loops early;
							// the thread still posts a result, which the handler then drops.
							progressThread.setState(ProgressThread.STATE_DONE);
						}
					}
				});

		progressDialog.show();

		progressThread = new ProgressThread(handler);
		progressThread.start();
	}

	/**
	 * After a cancel, Back has already closed the dialog, so only the flag is reset for the next
	 * attempt.
	 */
	private void mydismissDialog() {
		if (canceled == false) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} else {
			canceled = false;
		}
	}

	// 接続処理を行うスレッド
	private class ProgressThread extends Thread {
		// 定数
		final static int STATE_DONE = 0;
		final static int STATE_RUNNING = 1;

		Handler mHandler;
		int mState;

		String dnsStr = null;
		/**
		 * The first line of this command's output is taken as the DNS server address to probe.
		 */
		final String getpropStr = "getprop net.dns1";

		// ハンドラ設定用コンストラクタ
		ProgressThread(Handler h) {
			mHandler = h;
		}

		// スレッド処理
		public void run() {
			mState = STATE_RUNNING;

			// The result goes through the handler because it starts activities, which must happen
			// on the UI thread where the handler was created.
			int result = ConnectAP(); // APに接続(成功:0 失敗:1 接続情報なし:-1)

			// 呼び出し元に戻す
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("result", result);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		private void setOpenAPinfo() {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			WifiConfiguration wifiConfig = new WifiConfiguration();
			// Saved SSIDs are stored in double quotes, which is why the search in ConnectAP
			// compares against the quoted form.
			wifiConfig.SSID = "\"" + ssid + "\"";

			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			netId = wifiManager.addNetwork(wifiConfig);
			add_netId = true;

			// Only a non-negative id means addNetwork succeeded.
			if (netId >= 0)
				wifiManager.saveConfiguration();
		}

		private int ConnectAP() {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration wifiConf = null;

			// 設定済みネットワークから同じSSIDのものを探す
			if (netId < 0) {
				List<WifiConfiguration> wifiConfList = wifiManager
						.getConfiguredNetworks();
				for (WifiConfiguration nc : wifiConfList) {
					if (nc != null) {
						if (nc.SSID.equals("\"" + ssid + "\"")) {
							wifiConf = nc;
							break;
						}
					}
				}
			}

			// Open以外の場合は接続情報が必要
			if (CAP.equals("OPEN") == false) {
				// A secured network with no saved configuration returns -1, so the handler asks
				// for a password.
				if (netId >= 0 || wifiConf != null) {
					// 接続情報あり
				} else {
					// 失敗、接続情報が無い
					return -1;
				}
			} else {
				if (netId >= 0 || wifiConf != null) {
					// 接続情報があるので何もしない
				} else {
					// OpenAPの接続情報を追加
					setOpenAPinfo();
					// The network could not be added, so there is nothing to connect to.
					if (netId < 0)
						return 1;
				}
			}

			// 現在コネクトしているネットワークIDを取って
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			// DISABLE_ENABLE
			wifiManager.disableNetwork(wInfo.getNetworkId());

			wInfo = wifiManager.getConnectionInfo();

			// Waits up to 30 × 500 ms = 15 s for the current connection to drop, stopping early if
			// cancelled.
			for (int i = 0; i < 30; i++) {
				if (wInfo.getSSID() == null) {
					break;
				} else {
					if (mState == STATE_DONE)
						break;
				}
				try {
					Thread.sleep(500);
				} catch (Exception e) {

				}
				wInfo = wifiManager.getConnectionInfo();
			}

			if (mState == STATE_RUNNING) {
				// Past the earlier checks, netId < 0 implies wifiConf was found, so its id is
				// available here.
				if (netId < 0)
					netId = wifiConf.networkId;
				// ENABLE_ENABLE
				wifiManager.enableNetwork(netId, true);

				// enableNetwork with true also disables the other networks; the pause gives
				// association time to begin.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
			}

			// Up to 30 rounds of 500 ms sleep plus a DNS probe of up to 1 s each; the first
			// reachable probe counts as connected, and netId is cleared so the next attempt
			// searches saved networks again.
			for (int i = 0; i < 30; i++) {
				if (mState == STATE_DONE)
					break;
				try {
					Thread.sleep(500);
				} catch (Exception e) {

				}

				wInfo = wifiManager.getConnectionInfo();

				if (pingDns()) {
					netId = -1;
					return 0;
				}
			}

			// A failed attempt removes a network this activity added, leaving saved networks as
			// they were before.
			if (add_netId) {
				removeAPinfo();
				add_netId = false;
			}

			return 1;

		}

		private void removeAPinfo() {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.removeNetwork(netId);
			netId = -1;
			wifiManager.saveConfiguration();
		}

		private void setDnsStr() {
			try {
				Process proc = Runtime.getRuntime().exec(getpropStr);
				// The process must finish before its output is read; on any exception dnsStr keeps
				// its previous value.
				proc.waitFor();

				InputStream is = proc.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));

				dnsStr = br.readLine();
				br.close();
				proc.destroy();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		private boolean pingDns() {
			setDnsStr();
			boolean res = false;
			if (dnsStr != null && dnsStr.length() > 0) {
				try {
					// isReachable gives up after 1000 ms, which bounds each polling round.
					if (InetAddress.getByName(dnsStr).isReachable(1000))
						res = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return res;
		}

		public void setState(int state) {
			mState = state;
		}
	};

	// スレッドからコールバックされるハンドラ
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int result = msg.getData().getInt("result");
			Intent intentMSG;
			// The user cancelled this attempt with Back, so its result is dropped.
			if (canceled) {
				mydismissDialog();
				return;
			}
			if (result == -1) {
				mydismissDialog(); // 処理中ダイアログを消す
				Intent mainIntent = new Intent(HiFiApInfo.this,
						HiFiConnectInfo.class);
				mainIntent.putExtra("cap", CAP);
				HiFiApInfo.this.startActivityForResult(mainIntent,
						REQUEST_CONNECT);
			} else {
				mydismissDialog(); // 処理中ダイアログを消す
				// The post-increment makes only the first failure prompt for a password: with
				// RetryCount 0 the test passes and it becomes 1, so a second failure shows the NG
				// message.
				if (result == 1 && RetryCount++ == 0) {
					Intent i = new Intent(HiFiApInfo.this,
							HiFiConnectInfo.class);
					i.putExtra("cap", CAP);
					HiFiApInfo.this
							.startActivityForResult(i, REQUEST_CONNECT);

				} else {
					// 結果のメッセージを出す
					intentMSG = new Intent(HiFiApInfo.this,
							HiFiResultMessage.class);
					// Only 0 or 1 reach this branch, since -1 was handled above.
					if (result == 0)
						intentMSG.putExtra("msg", OK_MSG);
					else if (result == 1)
						intentMSG.putExtra("msg", NG_MSG);
					HiFiApInfo.this.startActivityForResult(intentMSG,
							REQUEST_RESULTMSG);
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		String pwd = null;
		// With no extras, check stays 1, so the password is quoted.
		int check = 1;

		Intent message;

		// Any other result code leaves the activity open with no retry.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CONNECT) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					pwd = extras.getString("password");
					check = extras.getInt("check");
				}

				// アクセスポイントの設定を変更
				setAPinfo(pwd, check);

				// ネットワーク接続処理中ダイアログの表示
				myshowDialog();
			} else if (requestCode == REQUEST_RESULTMSG) {
				// 本クラスの終了
				message = new Intent(WAITFLAG);
				// WAITFLAG resumes the radar view's scanning and CHANGE_AP is sent for its own
				// receivers before this screen closes.
				sendBroadcast(message);
				message = new Intent(CHANGE_AP);
				sendBroadcast(message);
				this.finish();
			}
		}
	}

	private void setAPinfo(String pass, int check) {
		WifiConfiguration wifiConfig = new WifiConfiguration();

		String password;
		String[] wepKeys = new String[] { null, null, null, null };

		// In WifiConfiguration, a quoted key is read as an ASCII passphrase and an unquoted one as
		// hex, so check 0 passes the string through unchanged.
		if (check == 0) {
			// 0なら,文字列をそのまま設定
			password = pass;
		} else {
			// パスワード文字列 (WEP, WPAの場合)を " で囲む
			password = "\"" + pass + "\"";
		}

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		wifiConfig.SSID = "\"" + ssid + "\"";

		if (CAP.equals("WPA")) {
			wifiConfig.preSharedKey = password;
		} else if (CAP.equals("WEP")) {
			wepKeys[0] = password;
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.wepKeys = wepKeys;
			wifiConfig.wepTxKeyIndex = 0;
		} else {
			// CAP.equals("OPEN"), other
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		// get existing config or add it if it doesn't already exist
		if (netId >= 0)
			wifiConfig.networkId = netId;

		// When updateNetwork fails and returns -1, the configuration is added as a new network
		// instead and marked with add_netId so a failed connect removes it.
		netId = wifiManager.updateNetwork(wifiConfig);

		if (netId == -1) {
			netId = wifiManager.addNetwork(wifiConfig);
			add_netId = true;
		}

		if (netId >= 0)
			wifiManager.saveConfiguration();
	}
}
