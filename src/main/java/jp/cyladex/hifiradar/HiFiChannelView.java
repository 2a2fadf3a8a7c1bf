/*
 * Draws a Wi-Fi scan as a 2.4 GHz channel chart on a SurfaceView. A background thread, started
 * when the surface is created, scans every 8 seconds. It places each access point's SSID at the X
 * of its channel and at a height set by signal strength, then stacks labels that are vertically
 * close. That thread stores label positions in the shared aps array, and the UI thread's tap
 * handler reads them to open a detail screen for the tapped label. Opening it sets waitFlag, which
 * pauses the loop until the WAITFLAG broadcast clears it; surfaceDestroyed ends the loop and
 * unregisters that receiver.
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

public class HiFiChannelView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder holder;
	/**
	 * Static and set by the constructor, so the newest view's context wins; the static getAPlist
	 * reads it, so a view must be constructed before that call.
	 */
	private static Context cont = null;
	private int MyHeight;
	/**
	 * Tap tolerance to the right of a label's text, and also the gap between the red dot and the
	 * start of the text.
	 */
	private final int gosaX=7;
	/**
	 * Half the height of a label's tap box.
	 */
	private final int gosaY=25;
	/**
	 * Height of the strip kept at the bottom for channel numbers, and the vertical distance under
	 * which two labels count as clashing.
	 */
	private final int saY=45;
	/**
	 * Left and right margin of the chart; channel 1 sits at this X.
	 */
	private final float XPosition = 40.0f;
	private final int kankaku = 50;
	private volatile Thread thread = null;
	/**
	 * While true the draw loop only sleeps; set when the detail screen opens and cleared by the
	 * receiver below.
	 */
	private volatile boolean waitFlag = false;
	private final int[] ssidColor = {
			Color.WHITE, Color.GREEN,  Color.YELLOW , Color.MAGENTA,
			Color.RED,   Color.CYAN ,  Color.LTGRAY, Color.GRAY};
	/**
	 * Replaced by the draw thread each cycle and read by the tap handler on the UI thread.
	 */
	private volatile ApStatus[] aps = null;
	private final static String WAITFLAG = "jp.cyladex.hifiradar.HiFIRadarView.ACTION_WAIT_FLAG";
	private final BroadcastReceiver waitFlagReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WAITFLAG.equals(action)) {
				waitFlag=false;
			}
		}
	};

	
	public HiFiChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cont = context;
		holder = getHolder();
		holder.addCallback(this);
	}

	/**
	 * Clears waitFlag so a pause left over from before the surface was destroyed cannot stall the
	 * new thread.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		IntentFilter filter = new IntentFilter(WAITFLAG);
		cont.registerReceiver(waitFlagReceiver, filter);
		waitFlag=false;
		thread = new Thread(this);
        thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing or replacing the field is what ends the run loop; it exits at the next check of
		// the loop condition.
		thread = null;
		cont.unregisterReceiver(waitFlagReceiver);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void run() {
        Paint paint = new Paint();
        // Read once, so later size changes are not seen by this thread.
        MyHeight = getHeight();
        while (thread == Thread.currentThread()) {
        	// Polls once a second while paused, without scanning or drawing.
        	if(waitFlag==true){
				try{
					Thread.sleep(1000);
				}catch(Exception e){}
				continue;
			}
        	aps = getAPlist();
    		// With no scan results one empty placeholder is drawn; its empty SSID measures zero
    		// wide, so tapping it opens nothing.
    		if(aps == null){
    			aps = new ApStatus[1];
    			aps[0] = new ApStatus();
    			aps[0].SetSSID("");
    			aps[0].SetRSSI(0);
    		}
    		paint.setAntiAlias(true);
   	        paint.setTextSize(24);
   	        paint.setUnderlineText(true);
            Canvas canvas = holder.lockCanvas();
            if(null != canvas){
            	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            	canvas.save();
            	paintBG(canvas);
            	int c=0;
                for(int i = 0; i < aps.length ; i++){
                	// The measured text width feeds the tap hit test and the detail-screen check.
                	aps[i].SetSSIDLen(paint.measureText(aps[i].GetSSID()));
                	float rssiX = getXfromChannel(i);
                	// Signal level maps to height as (|level|-30)/70 of the view, measured down
                	// from the top. For example, -65 gives 35, so rssiY = H - H*0.5 = H/2. -25
                	// gives 0 and sits at the bottom, and -100 reaches the top.
                	float RSSI_Y = Math.abs(aps[i].GetRSSI());
                	if( RSSI_Y < 30.0){
                		RSSI_Y = 0.0f;
                	}else{
                		RSSI_Y -=30.0;
                	}
                	float rssiY = MyHeight - MyHeight * (RSSI_Y/70.0f);
                	// Cycles through the eight colours, so the ninth access point is white again.
                	if(c>=ssidColor.length){c=0;}
               		paint.setColor(ssidColor[c]);
                	aps[i].SetX(rssiX);
                	aps[i].SetY(rssiY);
                	Integer channel = Integer.valueOf(MyUtil.getChannelNumber(aps[i].GetFrequency()));
                	// Only channels up to 13 are drawn. The others get a NaN height, which fails every
                	// comparison, so moveSSID and checkPoints pass them by.
                	if(channel<=13) drawSSID(canvas,i,paint); else aps[i].SetY(Float.NaN);
                	c++;
                	
                }
                holder.unlockCanvasAndPost(canvas);
                // Waits 8 seconds between frames.
                try { Thread.sleep(8000); } catch (Exception e) {e.printStackTrace();}
            }
        }
	}

    /**
     * Only ACTION_UP runs the hit test; returning true keeps the rest of the gesture coming to
     * this view.
     */
    public boolean onTouchEvent (MotionEvent event){
        //表示されたSSIDのうち、座標にあるのが選択されているか。
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN:
        	 break;
         case MotionEvent.ACTION_UP		:
        		 checkPoints(event.getX(),event.getY());
        	 break;
        }
		return true;
    }
    /**
     * Every label whose box contains the point opens the detail screen, so overlapping labels can
     * open more than one.
     */
    private void checkPoints(float x,float y){
		ApStatus[] aps = this.aps; // read once: the draw thread may replace the list meanwhile
		if(aps != null){
			for(int i=0;i<aps.length;i++){
				if((aps[i].GetX()<x)						//１．クリックされたポイントがSSIDのX座標xから
				&& (aps[i].GetX()+aps[i].GetSSIDLen()+gosaX>x)		//    SSIDのX座標＋文字長＋許容誤差Sより小さく
				&& (aps[i].GetY()-gosaY<y)				//２．クリックされたポイントがSSIDのY座標 -許容誤差Gより大きく
				&& (aps[i].GetY()+gosaY>y)				//　　クリックされたポイントがSSIDのY座標 +許容誤差Gより小さいものが見つかれば、
				){
		        	//文字列を新しいActivityで開くようにすればよい。
					showApInfo(cont,aps[i]);
				}
			}
		}
    }
    private void showApInfo(Context toActivity,ApStatus wk){
    	// Zero-width labels, such as the empty placeholder, are ignored.
    	if(wk.GetSSIDLen() <= 0.0){
    		return;
    	}else{
			// Pauses scanning before the detail screen starts; it stays paused until a WAITFLAG
			// broadcast arrives.
			waitFlag = true;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName("jp.cyladex.hifiradar", "jp.cyladex.hifiradar.HiFiApInfo"));
	    	intent.putExtra("SSID",wk.GetSSID());
	    	intent.putExtra("RSSI",wk.GetRSSI());
	    	intent.putExtra("BSSID",wk.GetBSSID());
	    	intent.putExtra("Cap",wk.GetCapabilities());
	    	intent.putExtra("Freq",wk.GetFrequency());
	    	toActivity.startActivity(intent);
    	}
		return;
    }

	/**
	 * Example: width 600 gives gap (600-80)/13 = 40, so channel 1 is at X 40, channel 6 at 240 and
	 * channel 13 at 520.
	 */
	private float getXfromChannel(int i) {
		Integer channel = Integer.valueOf(MyUtil.getChannelNumber(aps[i].GetFrequency()));
		float gap = (getWidth() - (XPosition*2))/13;
		float truePosition=XPosition +(channel-1) * gap;
		return truePosition;
	}

	//SSIDリスト抽出
    static public ApStatus[] getAPlist(){
    	// startScan only requests a scan; getScanResults returns the latest results available,
    	// which may come from an earlier scan.
    	WifiManager wfm = (WifiManager)cont.getSystemService(Context.WIFI_SERVICE);
   		wfm.startScan();
    	List<ScanResult> sr = wfm.getScanResults();
    	ApStatus[] items;
    	// A null list makes this return null, which run replaces with the placeholder.
    	if(sr == null){
    		items = null;
    	}else{
	    	items = new ApStatus[sr.size()];
	    	for ( int i=0; i<sr.size(); i++  ) {
	    		items[i]=new ApStatus();
	    		items[i].SetSSID(sr.get(i).SSID);
	    		items[i].SetRSSI(sr.get(i).level);
	    		items[i].SetBSSID(sr.get(i).BSSID);
	    		items[i].SetCapabilities(sr.get(i).capabilities);
	    		items[i].SetFrequency(sr.get(i).frequency);
			}
    	}
		return items;
    }
	private void paintBG(Canvas bgcanvas)
	{
		//背景をグラデーションで塗る
		Paint bg = new Paint();
		// Vertical gradient, denser at the bottom, filling the chart area above the channel-number
		// strip.
		LinearGradient shader = new LinearGradient(0, getHeight(), 0, 0, 0x7000FF00,0x1500FF00,Shader.TileMode.CLAMP);
	    bg.setDither(true);
	    bg.setShader(shader);
	    bg.setStyle(Paint.Style.FILL_AND_STROKE);
    	bgcanvas.drawRect(0, 0, getWidth(), getHeight()-saY-5, bg);

		bg.reset();
		bg.setStyle(Paint.Style.STROKE);
		bg.setColor(0x66888888);
		bg.setStrokeWidth(1.0f);
		float gap = (getWidth() - (XPosition*2))/13;
		Paint tx = new Paint();
		tx.setColor(Color.WHITE);
		tx.setTextSize(20);
		tx.setAntiAlias(true);
		int i=0;
		// One line and number per channel at the same X as getXfromChannel; after the loop i is
		// 13, so "ch" sits one gap right of channel 13.
		for(i=0;i<13;i++){
			bgcanvas.drawLine(XPosition + i*gap, getHeight()-saY-5, XPosition + i*gap, 0, bg);
			bgcanvas.drawText(String.valueOf(i+1), i*gap + XPosition -5 ,getHeight() - saY+20, tx);
		}
		bgcanvas.drawText("ch", i*gap + XPosition -5 ,getHeight() - saY+20, tx);
		
	    tx.reset();
	    tx.setColor(0x4400FF00);
   	    tx.setTextSize(40);
        tx.setAntiAlias(true);
        bgcanvas.drawText("2.4GHz", 1, getHeight()-saY-5-2, tx);

	}
	//Y座標が近いSSIDが先にあれば、その上にずらす。
	private void moveSSID(int j){
		for(int i = 0; i < j; i++){
			if(aps[j].GetY() >( aps[i].GetY()-(saY))
			&& aps[j].GetY() <( aps[i].GetY()+(saY))
			){
				aps[j].SetY( aps[i].GetY() - (saY/2));
			}
			
		}
	}
	/**
	 * Three passes let a label pushed into another earlier label's band move again. It is then
	 * kept above the channel-number strip, height minus 53. The paint is left red, and run sets
	 * the next colour before the next label.
	 */
	private void drawSSID(Canvas cv, int live, Paint paint) {
		moveSSID(live);
		moveSSID(live);
		moveSSID(live);
		if( getHeight()-saY-5-3 < aps[live].GetY()){
			aps[live].SetY( getHeight()-saY-5-3);
		}
		cv.drawText(aps[live].GetSSID(),
		aps[live].GetX()+gosaX,
		aps[live].GetY(),paint);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(10);
		cv.drawPoint(aps[live].GetX(), aps[live].GetY()+3, paint);
	}
}
