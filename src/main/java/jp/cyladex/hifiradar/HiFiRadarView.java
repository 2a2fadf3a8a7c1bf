/*
 * Draws the latest Wi-Fi scan as a radar. A background thread scans every 8 seconds and places
 * each access point's SSID above the bottom-centre origin, at a height set by signal strength. It
 * shifts labels sideways and upward to avoid earlier ones and keeps them inside the cone between
 * two 45-degree rays. The thread stores final positions in the shared aps array, which the UI
 * thread's tap handler reads to open a detail screen. Opening it sets waitFlag, which pauses
 * scanning until the WAITFLAG broadcast clears it; surfaceDestroyed ends the loop and unregisters
 * that receiver.
 */
package jp.cyladex.hifiradar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class HiFiRadarView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private SurfaceHolder holder;
	/**
	 * Static and set by the constructor; the static getAPlist reads it, so a view must exist
	 * before that call.
	 */
	private static Context cont = null;
	private int MyHeight;
	/**
	 * Tap tolerance to the right of a label, and the gap between the red dot and the text.
	 */
	private final int gosaX=7;
	/**
	 * Half the height of a label's tap box.
	 */
	private final int gosaY=25;
	/**
	 * Vertical distance under which two labels clash; a clashing label moves up by half of it, 22.
	 */
	private final int saY=45;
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

	public HiFiRadarView(Context context, AttributeSet attrs) {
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
		// Clearing or replacing the field is what ends the run loop.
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
        	// A null list is kept as is; the loop below then skips, and only the background is
        	// drawn.
        	aps = getAPlist();
    		paint.setAntiAlias(true);
   	        paint.setTextSize(24);
   	        paint.setUnderlineText(true);
            Canvas canvas = holder.lockCanvas();
            if(null != canvas){
            	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            	canvas.save();
            	paintBG(canvas);
            	int j=0;
            	int c=0;
            	//SSIDの表示情報に計算用のデータを追加する
            	while((aps != null)&&(j < aps.length)){
            		aps[j].SetSSIDLen(paint.measureText(aps[j].GetSSID()));
            		// Every label starts on the centre line; moveSSID and drawSSID then spread
            		// them out.
            		float rssiX = getWidth()/2;
            		// Height is (|level|-30)/70 of MyHeight, measured down from the top. With
            		// MyHeight 700, -80 gives 50, so rssiY = 700 - 500 = 200. Levels weaker than
            		// -30 sit at the bottom.
            		float RSSI_Y = Math.abs(aps[j].GetRSSI());
            		if( RSSI_Y < 30.0){
            			RSSI_Y = 0.0f;
            		}else{
            			RSSI_Y -=30.0;
            		}
                	float rssiY = MyHeight - MyHeight * (RSSI_Y/70.0f);
                	if(rssiY > MyHeight)rssiY=MyHeight;
            		if(c>=ssidColor.length){c=0;}
            		paint.setColor(ssidColor[c]);
            		aps[j].SetX(rssiX);
            		aps[j].SetY(rssiY);
            		drawSSID(canvas,j,paint);
            		j++;c++;
            	}
            	holder.unlockCanvasAndPost(canvas);
                // Waits 8 seconds between frames.
                try { Thread.sleep(8000); } catch (Exception e) { }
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
     * Every label whose box contains the point opens the detail screen.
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
					//AP情報を新しいActivityで開く。
					showApInfo(cont,aps[i]);
				}
			}
		}
    }
    
    /**
     * startScan only requests a scan; getScanResults returns the latest results available, which
     * may predate it.
     */
    static public ApStatus[] getAPlist(){
    	WifiManager wfm = (WifiManager)cont.getSystemService(Context.WIFI_SERVICE);
   		wfm.startScan();
    	List<ScanResult> sr = wfm.getScanResults();
    	ApStatus[] items;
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
    private void showApInfo(Context toActivity,ApStatus wk){
    	// Zero-width labels (empty SSID) are ignored.
    	if(wk.GetSSIDLen() <= 0.0){
    		return;
    	}else{
			// Pauses scanning until a WAITFLAG broadcast arrives.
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
	 * Paints in layers, each covering the last: a grid, a blue disc at the bottom centre, two
	 * rays, black triangles outside the rays, and grid lines again over those triangles. The
	 * origin dot and band caption come last.
	 */
	private void paintBG(Canvas bgcanvas)
	{
		//背景のグリッドを描く
		int kankaku = 40;
		Paint bg = new Paint();
		bg.setStyle(Paint.Style.STROKE);
		bg.setColor(0xFF550000);
		bg.setStrokeWidth(1.0f);
		// Steps out from the centre line both ways, so a vertical line always passes through the
		// origin.
		for(int i=0;i<getWidth()/2;i+=kankaku){
			bgcanvas.drawLine(getWidth()/2 - i, 0,						//垂直線
						  	  getWidth()/2 - i, MyHeight,
						  	  bg);
		}
		for(int i=0;i<getWidth()/2;i+=kankaku){
			bgcanvas.drawLine(getWidth()/2 + i, 0,						//垂直線
						  	  getWidth()/2 + i, MyHeight,
						  	  bg);
		}
		for(int i=0;i<MyHeight;i+=kankaku){
			bgcanvas.drawLine(0, 				 MyHeight - i,			//水平線
						  	  getWidth(), 		 MyHeight - i,
						  	  bg);
		}
		bg.reset();
		// Disc of radius MyHeight centred on the origin, fading from solid blue outward.
		RadialGradient shader = new RadialGradient(getWidth()/2, MyHeight, MyHeight ,0xFF0000FF ,0x150000FF,Shader.TileMode.CLAMP);
	    bg.setDither(true);
	    bg.setShader(shader);
	    bg.setStyle(Paint.Style.FILL_AND_STROKE);
    	bgcanvas.drawCircle( getWidth()/2, MyHeight, MyHeight, bg);

		bg.reset();
		//光線を描く。
		bg.setStrokeWidth(2.0f);
		bg.setStyle(Paint.Style.STROKE);
		bg.setColor(0xFF0000FF);
		// Each ray meets its side edge at MyHeight minus half the width, so both rise at 45
		// degrees.
		bgcanvas.drawLine(getWidth()/2,   MyHeight, 0,			MyHeight-getWidth()/2,bg);
		bgcanvas.drawLine(getWidth()/2,   MyHeight, getWidth(),	MyHeight-getWidth()/2,bg);
		bg.reset();
		bg.setStyle(Paint.Style.FILL);
		bg.setColor(Color.BLACK);
		// Blackens the triangle under the left ray, hiding grid and disc outside the cone.
		Path path = new Path();
		path.moveTo(getWidth()/2, MyHeight);
		path.lineTo(0, MyHeight-getWidth()/2);
		path.lineTo(0, MyHeight);
		path.lineTo(getWidth()/2, MyHeight);
		bgcanvas.drawPath (path, bg);
		
		bg.setStyle(Paint.Style.FILL);
		bg.setColor(Color.BLACK);
		Path path2 = new Path();
		path2.moveTo(getWidth()/2, MyHeight);
		path2.lineTo(getWidth(), MyHeight-getWidth()/2);
		path2.lineTo(getWidth(), MyHeight);
		path2.lineTo(getWidth()/2, MyHeight);
		bgcanvas.drawPath (path2, bg);
		
		bg.reset();
		bg.setStyle(Paint.Style.STROKE);
		bg.setColor(0xFF550000);
		bg.setStrokeWidth(1.0f);
		// Grid over the black triangles only: at offset i the ray is at height MyHeight - i, so
		// each segment runs between the ray and the bottom or side edge.
		for(int i=0;i<getWidth()/2;i+=kankaku){
			bgcanvas.drawLine(getWidth()/2 - i, MyHeight-i,					//垂直線
						  	  getWidth()/2 - i, MyHeight,
						  	  bg);
		}
		for(int i=0;i<getWidth()/2;i+=kankaku){
			bgcanvas.drawLine(getWidth()/2 + i, MyHeight-i,					//垂直線
						  	  getWidth()/2 + i, MyHeight,
						  	  bg);
		}
		for(int i=0;i<MyHeight;i+=kankaku){
			bgcanvas.drawLine(0, 				 MyHeight - i,				//水平線
						  	  getWidth()/2 - i, MyHeight - i,
						  	  bg);
		}
		for(int i=0;i<MyHeight;i+=kankaku){
			bgcanvas.drawLine(getWidth(), 		 MyHeight - i,				//水平線
						  	  getWidth()/2 + i, MyHeight - i,
						  	  bg);
		}
		
		bg.reset();
		bg.setStyle(Paint.Style.FILL_AND_STROKE);
		bg.setColor(Color.WHITE);
		bgcanvas.drawCircle(getWidth()/2, MyHeight, 15, bg);
		
	    bg.reset();
	    bg.setColor(0x55FFFFFF);
	    bg.setTextSize(40);
	    bg.setAntiAlias(true);
	    bgcanvas.drawText("2.4GHz / 5GHz", 1, getHeight()-2, bg);
	}
	//先に置かれたSSIDと重なる場合、X座標を横にずらし、Y座標が近ければ上にずらす。
	private void moveSSID(int j){
		for(int i = 0; i < j; i++){
			if((aps[j].GetX() <=  aps[i].GetX())
			&& (aps[j].GetX() + aps[j].GetSSIDLen() >  aps[i].GetX())
			){
				aps[j].SetX( aps[i].GetX() - aps[j].GetSSIDLen() );
				if(aps[j].GetX()<3.0f)aps[j].SetX(getWidth() - aps[j].GetSSIDLen() - 5 );
			} else if((aps[j].GetX() < (aps[i].GetX() + aps[i].GetSSIDLen()))
				  && (aps[j].GetX() + aps[j].GetSSIDLen()  >  (aps[i].GetX() + aps[i].GetSSIDLen()))
			){
			    aps[j].SetX( aps[i].GetX() + aps[i].GetSSIDLen());
			}
			if(aps[j].GetY() >( aps[i].GetY()-(saY))
			&& aps[j].GetY() <( aps[i].GetY()+(saY))
			){
				aps[j].SetY( aps[i].GetY() - (saY/2));
			}
			
		}
	}
	/**
	 * After three overlap passes the label is pulled back into the cone, whose horizontal offset
	 * from centre may not exceed the height above the bottom. Example: MyHeight 800, width 600, Y
	 * 700, X 450: offset 150 >= 100, so X becomes 300+100-3 = 397. It is then kept inside the
	 * right edge and above the bottom.
	 */
	private void drawSSID(Canvas cv, int live, Paint paint) {
		moveSSID(live);
		moveSSID(live);
		moveSSID(live);
		if( MyHeight - aps[live].GetY() <=  aps[live].GetX()-getWidth()/2){
			aps[live].SetX( getWidth()/2 + ( MyHeight - aps[live].GetY()) - 3);
		}
		if( MyHeight - aps[live].GetY() <=  getWidth()/2 - aps[live].GetX()){
			aps[live].SetX( getWidth()/2 - ( MyHeight - aps[live].GetY()) + 3);
		}
		if( getWidth() < aps[live].GetX()+aps[live].GetSSIDLen() ){
			aps[live].SetX( getWidth()-aps[live].GetSSIDLen()-gosaX);
		}
		if( MyHeight < aps[live].GetY()){
			aps[live].SetY( MyHeight);
		}
		cv.drawText(aps[live].GetSSID(),
		aps[live].GetX()+gosaX,
		aps[live].GetY(),paint);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(10);
		cv.drawPoint(aps[live].GetX(), aps[live].GetY()+3, paint);
	}

}
