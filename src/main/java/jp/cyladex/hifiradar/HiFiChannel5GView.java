/*
 * Plots nearby access points on a 5 GHz channel chart drawn on a SurfaceView. surfaceCreated
 * registers a receiver and starts a drawing thread. Each round the thread scans, places each AP
 * with x from its channel column and y from its signal strength, moves overlapping labels apart
 * and draws them. A tap hit-tests the stored label positions and opens HiFiApInfo with that AP's
 * details. waitFlag pauses scanning until the WAITFLAG broadcast clears it. aps is written by the
 * drawing thread and read on the UI thread.
 */
package jp.cyladex.hifiradar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class HiFiChannel5GView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {
	private static final String WAITFLAG = "jp.cyladex.hifiradar.HiFIRadarView.ACTION_WAIT_FLAG";

	private SurfaceHolder holder;
	/**
	 * Static, so the last constructed instance's context is the one used by every instance and by
	 * the static getAPlist.
	 */
	private static Context cont = null;
	/**
	 * gosaX is the text offset and horizontal tap slack, gosaY the half-height of a label's tap
	 * area, and saY the vertical distance below which labels count as overlapping.
	 */
	private final int gosaX = 7, gosaY = 25, saY = 45;
	private int MyHeight;

	/**
	 * チャンネル0のX座標
	 */
	private final float XPosition = 40;
	/**
	 * 電波強度の一番強い位置と弱い位置のX座標との間隔
	 */
	private final int kankaku = 50;

	/**
	 * The loop in run continues only while this field still refers to the running thread.
	 */
	private volatile Thread thread = null;
	/**
	 * True while a detail screen opened from a tap is showing.
	 */
	private volatile boolean waitFlag = false;

	/**
	 * SSIDの表示色
	 */
	private final int[] ssidColor = { Color.WHITE, Color.GREEN, Color.YELLOW,
			Color.MAGENTA, Color.RED, Color.CYAN, Color.LTGRAY, Color.GRAY };

	private final String[] channelNo = { "36", "40", "44", "48", "52", "56",
			"60", "64", "100", "104", "108", "112", "116", "120", "124", "128",
			"132", "136", "140" };
	/**
	 * Equals the length of channelNo and divides the plot width into equal columns.
	 */
	private final int CHMAX = 19;

	/**
	 * Replaced as a whole each round instead of being modified in place.
	 */
	private volatile ApStatus[] aps = null;

	public HiFiChannel5GView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cont = context;
		holder = getHolder();
		holder.addCallback(this);
	}

	private final BroadcastReceiver waitFlagReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WAITFLAG.equals(action)) {
				waitFlag = false;
			}
		}
	};

	public void surfaceCreated(SurfaceHolder holder) {
		IntentFilter i = new IntentFilter(WAITFLAG);
		cont.registerReceiver(waitFlagReceiver, i);

		waitFlag = false;

		// スレッドの作成
		thread = new Thread(this);

		// スレッドの開始実行
		thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// スレッドの停止
		thread = null;
		cont.unregisterReceiver(waitFlagReceiver);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void run() {
		Paint paint = new Paint();

		// これ以降の処理は、繰り返しスレッドスレッドで回転されます。
		MyHeight = getHeight();

		// surfaceDestroyed ends the loop by nulling thread, and surfaceCreated by replacing it. The
		// check runs once per round, so the thread can stay asleep up to 8 s after that.
		while (thread == Thread.currentThread()) {
			// While paused, the thread only checks the flag once a second.
			if (waitFlag == false) {
				// ----------------------------------------------------------------------
				// 周辺のAPリストを取得
				aps = getAPlist();
				// A null scan result becomes one empty entry; its measured label width is 0, so
				// showApInfo ignores taps on it.
				if (aps == null) {
					aps = new ApStatus[1];
					aps[0] = new ApStatus();
					aps[0].SetSSID("");
					aps[0].SetRSSI(0);
				}
				// ----------------------------------------------------------------------
				paint.setAntiAlias(true);
				paint.setTextSize(24);
				// -----------------------------------------------------------
				paint.setUnderlineText(true); // テキスト表示の際にアンダーラインを入れる。
				// ----------------------------------------------------------------------

				Canvas canvas = holder.lockCanvas();

				if (canvas != null) {
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					canvas.save();

					// ここで背景を地味に作ります。
					paintBG(canvas);

					int colorCnt = 0;
					for (int i = 0; i < aps.length; i++, colorCnt++) {
						// SSIDの文字列の長さを計算
						aps[i].SetSSIDLen(paint.measureText(aps[i].GetSSID()));

						// まずX座標を計算
						float PosX = getXfromChannel(i);

						// 次にY座標を計算<-厳しい話だな。
						float dB = Math.abs(aps[i].GetRSSI());
						// Example: -30 dBm or stronger gives dB 0 and PosY = MyHeight (later
						// clamped); -65 gives 35 and half height; -100 gives 70 and the top edge.
						if (dB < 100 - 70)
							dB = 0;
						else
							dB -= (100 - 70);
						float PosY = MyHeight - MyHeight * (dB / 70);

						// Colours cycle through the eight entries, so the ninth AP reuses white.
						if (colorCnt >= ssidColor.length) {
							colorCnt = 0;
						}
						paint.setColor(ssidColor[colorCnt]);

						// 求めたX座標とY座標を格納
						aps[i].SetX(PosX);
						aps[i].SetY(PosY);

						// チャンネルが5GHz帯の場合だけSSIDを表示
						Integer iCh = Integer.valueOf(MyUtil
								.getChannelNumber(aps[i].GetFrequency()));
						// Entries below channel 36 are not drawn. Their NaN height fails every
						// comparison, so they take no place in the overlap shifting or the tap test.
						if (iCh >= 36) {
							// SSIDの表示
							drawSSID(canvas, i, paint);
						} else {
							aps[i].SetY(Float.NaN);
						}
					}

					// View（自分）に戻す
					holder.unlockCanvasAndPost(canvas);

					// 息抜き(おまじないとも言う)
					try {
						Thread.sleep(8000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Every event is consumed, which keeps the gesture coming to this view until ACTION_UP
		// starts the hit test.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			checkPoints(event.getX(), event.getY());
			break;
		default:
			return true;
		}
		return true;
	}

	/**
	 * 表示されているSSIDの一覧に指定した座標が含まれるかどうかを判断し、
	 * 含まれていれば対応するAP情報の詳細画面を表示する。
	 * 
	 * @param X
	 *            X座標
	 * @param Y
	 *            Y座標
	 */
	private void checkPoints(float X, float Y) {
		ApStatus[] aps = this.aps; // read once: the draw thread may replace the list meanwhile
		if (aps != null) {
			for (int i = 0; i < aps.length; i++) {
				// Example: a label at y 200 accepts taps with Y between 175 and 225, and X from
				// its x up to its label width plus 7 beyond it.
				if (aps[i].GetX() < X && aps[i].GetX() + aps[i].GetSSIDLen() + gosaX > X
						&& aps[i].GetY() - gosaY < Y
						&& aps[i].GetY() + gosaY > Y) {
					showApInfo(cont, aps[i]);
				}
			}
		}
	}

	private void showApInfo(Context c, ApStatus as) {
		// Entries whose label has zero width, such as the empty placeholder, open nothing.
		if (!(as.GetSSIDLen() <= 0)) {
			// Pauses scanning until HiFiApInfo broadcasts WAITFLAG on closing.
			waitFlag = true;

			Intent h = new Intent(Intent.ACTION_MAIN);
			h.setComponent(new ComponentName("jp.cyladex.hifiradar",
					"jp.cyladex.hifiradar.HiFiApInfo"));

			// ApStatusクラスから各種情報を取得
			h.putExtra("SSID", as.GetSSID());
			h.putExtra("RSSI", as.GetRSSI());
			h.putExtra("BSSID", as.GetBSSID());
			h.putExtra("Cap", as.GetCapabilities());
			h.putExtra("Freq", as.GetFrequency());
			c.startActivity(h);
		}
	}

	/**
	 * 指定したAPが使用しているチャンネルのX座標を返す。
	 * 
	 * @param idx
	 *            APのID
	 * @return APが使うチャンネルのX座標
	 */
	private float getXfromChannel(int idx) {
		// APが使う周波数からチャンネル番号を取得
		Integer iCh = Integer.valueOf(MyUtil.getChannelNumber(aps[idx]
				.GetFrequency()));

		// Example: with width 800 each column is (800 - 80) / 19 ≈ 37.9, so channel 44 at index 2
		// lands at x ≈ 115.8; a channel missing from the list leaves i at 19, the right margin.
		int i;
		// 配列からそれを探す
		for (i = 0; i < channelNo.length; i++) {
			if (channelNo[i].equals(iCh.toString()))
				break;
		}
		// iに見つかったようだな。

		return XPosition + i * ((getWidth() - (XPosition * 2)) / CHMAX);
	}

	/**
	 * 周辺のAPリストの一覧を取得します。
	 * 
	 * @param なし
	 * @return APリスト
	 */
	public static ApStatus[] getAPlist() {
		WifiManager wifiManager = (WifiManager) cont
				.getSystemService(Context.WIFI_SERVICE);
		// getScanResults returns the latest available results, which may come from an earlier scan
		// than the one just requested.
		wifiManager.startScan();

		List<ScanResult> scanResultList = wifiManager.getScanResults();
		int i;
		ApStatus[] item;

		if (scanResultList == null) {
			item = null;
		} else {
			item = new ApStatus[scanResultList.size()];

			for (i = 0; i < scanResultList.size(); i++) {
				item[i] = new ApStatus();

				item[i].SetSSID(scanResultList.get(i).SSID);
				item[i].SetRSSI(scanResultList.get(i).level);
				item[i].SetBSSID(scanResultList.get(i).BSSID);
				item[i].SetCapabilities(scanResultList.get(i).capabilities);
				item[i].SetFrequency(scanResultList.get(i).frequency);
			}
		}
		// -------------------------------------------------------------------------

		return item;
	}

	/**
	 * 背景を描画する
	 * 
	 * @param 描画対象のcanvasオブジェクト
	 */
	private void paintBG(Canvas c) {

		// とりあえずBG描画
		Paint paint = new Paint(); // canvasでpathやbitmapを描くためのオブジェクトPaint
		// The gradient runs from the bottom edge to the top, fading the red fill toward the top.
		Shader s = new LinearGradient(0, getHeight(), 0, 0, 0x70FF0000,
				0x15FF0000, Shader.TileMode.CLAMP);
		paint.setDither(true);
		paint.setShader(s);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The bottom 50 px are left for the channel labels.
		c.drawRect(0, 0, getWidth(), getHeight() - 50, paint);

		// チャンネル番号の表示とライン
		paint.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0x66888888);
		paint.setStrokeWidth(1);

		float x = (getWidth() - (XPosition * 2)) / CHMAX;

		Paint t = new Paint();
		t.setColor(Color.WHITE);
		t.setTextSize(15);
		t.setAntiAlias(true);

		int i = 0;

		for (i = 0; i < CHMAX; i++) {
			c.drawLine(XPosition + i * x, getHeight() - 50, XPosition + i * x, 0, paint);
			// Labels are shifted 5 px left so they sit roughly centred on their line.
			c.drawText(channelNo[i], i * x + XPosition - 5, getHeight() - 25, t);
		}

		// After the loop i equals CHMAX, so "ch" sits one column past the last channel.
		c.drawText("ch", i * x + XPosition, getHeight() - 25, t);

		// 5GHzの文字入れ
		t.reset();
		t.setColor(0x77FF0000);
		t.setTextSize(40);
		t.setAntiAlias(true);
		c.drawText("5GHz", 1, getHeight() - 50 - 2, t);
	}

	/**
	 * SSID表示の重なり対策
	 * 
	 * @param idx
	 */
	private void moveSSID(int idx) {
		// Example: with saY 45, an earlier label at 300 and this one at 320, 320 lies within (255,
		// 345), so this one moves to 300 - 22 = 278; NaN entries fail both comparisons and are
		// left alone.
		for (int i = 0; i < idx; i++) {
			if (aps[idx].GetY() > aps[i].GetY() - saY
					&& aps[idx].GetY() < aps[i].GetY() + saY) {
				aps[idx].SetY(aps[i].GetY() - saY / 2);
			}
		}
	}

	/**
	 * SSIDとAPの位置を描画する
	 * 
	 * @param cv
	 * @param idx
	 * @param paint
	 */
	private void drawSSID(Canvas cv, int idx, Paint paint) {
		// SSIDの描画処理をまとめた
		
		moveSSID(idx); // ここで1位置調整
		// Repeated because one move can bring the label into range of another earlier label.
		moveSSID(idx); // ここで2位置調整
		moveSSID(idx); // ここで3位置調整

		// 下端を超えないようにする
		if (getHeight() - 50 - 3 < aps[idx].GetY()) {
			// Keeps the label 3 px above the channel label strip.
			aps[idx].SetY(getHeight() - 50 - 3);
		}

		// DrawText
		cv.drawText(aps[idx].GetSSID(), aps[idx].GetX() + gosaX, aps[idx].GetY(), paint);

		// APの発信位置に燃え尽きるお星様を配置
		paint.setColor(Color.RED);
		paint.setStrokeWidth(10);
		// The dot sits 3 px below the text baseline at the AP's x; the next entry resets the paint
		// colour before drawing.
		cv.drawPoint(aps[idx].GetX(), aps[idx].GetY() + 3, paint);
	}
}
