/*
 * Shows the details of the Wi-Fi access point the device is connected to, under a banner ad.
 * onCreateView inflates the layout, fills it through setConnectedAPInfo and registers a receiver
 * so that each CHANGE_AP broadcast fills it again. setConnectedAPInfo writes placeholder texts
 * first, then replaces them with the connection info and with the security flags and channel of
 * the first scanned AP whose SSID matches. The banner follows the fragment's pause, resume and
 * destroy calls, and each stop calls the interstitial display.
 */
package jp.cyladex.hifiradar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class RedRadarView extends Fragment {
	private MyInterStitial myIS;
	private AdView adView;	
	/**
	 * Custom broadcast action: only intents carrying exactly this string refresh the display.
	 */
	private static final String CHANGE_AP = "jp.cyladex.hifiradar.HiFIRadarActivity.ACTION_CHANGE_AP";
	/**
	 * Root of the inflated layout, set in onCreateView; the other lifecycle methods and
	 * setConnectedAPInfo read it, so they depend on onCreateView having run first.
	 */
	View redRadarView;
	
	// Wi-Fi接続状態を受け取るレシーバー
	private final BroadcastReceiver ConnectedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Calling equals on the constant means an intent with a null action does nothing
			// instead of throwing.
			if (CHANGE_AP.equals(action)) {
				RedRadarView.this.setConnectedAPInfo();
			}
		}
	};	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        redRadarView = inflater.inflate(R.layout.red_radar_view, container, false);       
        
        // 接続済みのＡＰ情報の表示
        setConnectedAPInfo();
        
        // ConnectedReceiverの登録
		IntentFilter filter = new IntentFilter(CHANGE_AP);
		// The receiver is registered on the view's context, and onDestroy unregisters it through
		// that same context.
		redRadarView.getContext().registerReceiver(ConnectedReceiver, filter);

		// 広告の表示
		// A view made again while this fragment lives releases the banner of the one before.
		if (adView != null) adView.destroy();
		adView = new AdView(redRadarView.getContext());
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		FrameLayout layout = (FrameLayout)redRadarView.findViewById(R.id.AdMobRed);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		//インタースティシャル広告
		myIS = MyInterStitial.getInstance();
		
        return redRadarView; 
    }  
    
    /**
     * 広告処理の復元
     */
    @Override
    public void onPause() {
    	adView.pause();
	    super.onPause();
    }
    
    @Override
    public void onStop() {
    	// Runs on every stop of the fragment, so leaving the screen or the app asks the shared
    	// interstitial to display.
    	myIS.displayInterstitial();
    	super.onStop();
    }    

    @Override
    public void onResume() {
    	super.onResume();
	    adView.resume();
    }

    @Override
    public void onDestroy() {
    	redRadarView.getContext().unregisterReceiver(ConnectedReceiver); // レシーバーの登録解除
    	adView.destroy();
    	super.onDestroy();
    }    

    /**
     * 		Wi-Fi接続状態の確認
     */
    public boolean checkWiFistatus() {
        WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
    	return wifiManager.isWifiEnabled();
    }
    
    /**
     * 		接続済みAPの情報表示
     */
    public void setConnectedAPInfo() {
    		TextView ssid = (TextView) redRadarView.findViewById(R.id.rSSID);
            TextView capa = (TextView) redRadarView.findViewById(R.id.rCapa);
            TextView freq = (TextView) redRadarView.findViewById(R.id.rFreq);
            TextView ipaddress = (TextView) redRadarView.findViewById(R.id.rIPAddress);
            TextView linkspeed = (TextView) redRadarView.findViewById(R.id.rLinkSpeed);
            
            // Defaults are written first, so if there is no scan list or no AP matches, the fields
            // show "none" and disconnected rather than values left from an earlier call.
            ssid.setText("SSID: " + getText(R.string.none));
            capa.setText(getText(R.string.disconnect));
            freq.setText("Channel: " + getText(R.string.none));
            ipaddress.setText("IPAddr: " + getText(R.string.none));
            linkspeed.setText("Link: " + getText(R.string.none));

            WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        	WifiInfo winfo = wifiManager.getConnectionInfo();
            ApStatus[] apstatus = getAPlist();
            
            // The dialog is only a notice, and the method carries on filling the fields either
            // way.
            if (!checkWiFistatus()) 
            	showDialog(redRadarView.getContext(),"Error",  "Please turn on the WiFi.");

            if (apstatus != null) {
	            // getSSID may return the name inside double quotes, and stripping them lets it
	            // match the unquoted SSID taken from the scan results.
	            String mySsid = winfo.getSSID().replace("\"", "");     	
	            ssid.setText("SSID: " + mySsid);
	            ipaddress.setText("IPAddr: " + MyUtil.getIpAddress(winfo.getIpAddress()));
	            linkspeed.setText("Link: " + String.valueOf(winfo.getLinkSpeed() + " Mbps"));
	            for (int i=0; i<apstatus.length; i++){
	            	if (apstatus[i].GetSSID().equals(mySsid)) {
	            		// Example: "[WPA2-PSK-CCMP][ESS]" loses its "[" to give
	            		// "WPA2-PSK-CCMP]ESS]", each "]" becomes a space, "ESS" is removed, and
	            		// trim leaves "WPA2-PSK-CCMP"; "[ESS]" alone becomes empty and is shown as
	            		// "Open".
	            		String cap = apstatus[i].GetCapabilities().replace("[", "").replace("]", " ").replace("ESS", "").trim();
	            		if (cap == null || (cap.length() == 0))  cap = "Open";
	                    capa.setText(cap);      
	                    freq.setText("Channel: " + MyUtil.getChannelNumber(apstatus[i].GetFrequency()) + " ch");
	            		// Several APs can share an SSID, so returning here means the first one in
	            		// scan order sets the capability and channel.
	            		return;	
	            	}
	            }
            }
    }   

    private static void showDialog(Context context, String
			title, String text) {
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle(title);
			ad.setMessage(text);
			ad.setPositiveButton("OK", null);
			ad.show();
    } 
    
    /**
     * 	APのリストを取得
     */
    public ApStatus[] getAPlist() {
    	WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        // startScan only requests a new scan, and getScanResults returns whatever results are
        // already held, so the list may come from an earlier scan.
        wifiManager.startScan();
    	List<ScanResult> scanResults = wifiManager.getScanResults();
        ApStatus[] items = null;
        if (scanResults != null) {
        	// The array matches the list size, so an empty scan gives an empty array rather than
        	// null, and the caller then shows SSID, IP and link but keeps the default capability
        	// and channel.
        	items = new ApStatus[scanResults.size()];

        	for (int i=0; i<scanResults.size(); i++) {
        		items[i]=new ApStatus();
        		items[i].SetSSID(scanResults.get(i).SSID);
        		items[i].SetRSSI(scanResults.get(i).level);
        		items[i].SetBSSID(scanResults.get(i).BSSID);
        		items[i].SetCapabilities(scanResults.get(i).capabilities);
        		items[i].SetFrequency(scanResults.get(i).frequency);
        	}
        } else {
        	items = null;
        }

      	return items;
    }
}
