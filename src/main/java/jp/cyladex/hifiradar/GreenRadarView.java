/*
 * Shows the connected Wi-Fi access point's SSID, security flags, channel, IP address and link
 * speed in a fragment with an ad banner, much as the blue view does but without the slide hint.
 * Its own getAPlist requests a scan and copies the latest results into ApStatus records, and
 * setConnectedAPInfo uses them to find the connected network's capability and channel.
 * setConnectedAPInfo runs once when the view is created and again on each change-AP broadcast, so
 * every refresh also requests a new scan. The banner follows the fragment's resume, pause and
 * destroy, and an interstitial is requested each time the fragment stops.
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

public class GreenRadarView extends Fragment {
    View greenRadarView;
    /**
     * Same action string the blue view listens for, so one broadcast refreshes both fragments.
     */
    private static final String CHANGE_AP = "jp.cyladex.hifiradar.HiFIRadarActivity.ACTION_CHANGE_AP";
    private AdView adView;
    private MyInterStitial myIS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Assigned before setConnectedAPInfo, which looks up its text views inside this view.
        greenRadarView = inflater.inflate(R.layout.green_radar_view, container, false);

        // Show AP Information
        setConnectedAPInfo();

        // Setting Receiver for AP Information
        IntentFilter filter = new IntentFilter(CHANGE_AP);
        // Stays registered until onDestroy, so refreshes, and the scans they request, happen even
        // while this fragment is off screen.
        greenRadarView.getContext().registerReceiver(ConnectedReceiver, filter);

        // Setting Ad Mob
        // A view made again while this fragment lives releases the banner of the one before.
        if (adView != null) adView.destroy();
        adView = new AdView(greenRadarView.getContext());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        FrameLayout layout = (FrameLayout)greenRadarView.findViewById(R.id.AdMobGreen);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Load InterStitial
        myIS = MyInterStitial.getInstance();
        
        return greenRadarView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Safe to call on adView here only because onCreateView, which creates it, runs before
        // onResume.
        adView.resume();
    }

    @Override
    public void onPause()
    {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Requests the interstitial every time the fragment stops.
        myIS.displayInterstitial();
        super.onStop();
    }

    @Override
    public void onDestroy(){
        // Unregister the receiver.
        greenRadarView.getContext().unregisterReceiver(ConnectedReceiver);
        adView.destroy();
        super.onDestroy();
    }

    public boolean checkWiFistatus() {
        WifiManager wifiManager =
                (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public void setConnectedAPInfo() {
        TextView ssid = (TextView)greenRadarView.findViewById(R.id.cSSID);
        TextView capa = (TextView)greenRadarView.findViewById(R.id.cCapa);
        TextView freq = (TextView)greenRadarView.findViewById(R.id.cFreq);
        TextView ipaddress = (TextView)greenRadarView.findViewById(R.id.cIPAddress);
        TextView linkspeed = (TextView)greenRadarView.findViewById(R.id.cLinkSpeed);

        // Placeholders first, so a null scan list returns with "none"/"disconnect" values rather
        // than stale ones.
        ssid.setText("SSID: " + getText(R.string.none));
        capa.setText(getText(R.string.disconnect));
        freq.setText("Channel: "+getText(R.string.none));
        ipaddress.setText("IPAddr: "+getText(R.string.none));
        linkspeed.setText("Link: "+getText(R.string.none));

        WifiManager wifiManager =
                (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wifiManager.getConnectionInfo();

        // Built fresh by this fragment's own getAPlist, so each refresh also asks WifiManager for
        // a new scan.
        ApStatus[] apstatus = getAPlist();

        // Only a warning; the method goes on and shows whatever data is available.
        if (!checkWiFistatus()) showDialog(greenRadarView.getContext(), "Error", "Please turn on the WiFi.");

        if (apstatus==null) return;

        // The connected SSID comes wrapped in double quotes when it is valid UTF-8, while scan
        // results hold it bare, so quotes are removed before the comparison below.
        String mySsid = winfo.getSSID().replace("\"", "");
        ssid.setText("SSID: "+ mySsid);
        ipaddress.setText("IPAddr: "+ MyUtil.getIpAddress(winfo.getIpAddress()));
        linkspeed.setText("Link: "+ String.valueOf(winfo.getLinkSpeed()+ " Mbps"));

        // First SSID match wins; an empty array or no match leaves capability and channel at their
        // placeholders while SSID, IP and link speed are still shown.
        for (int i = 0; i < apstatus.length; i++) {
            if (apstatus[i].GetSSID().equals(mySsid)) {
                // Example: "[WPA-PSK-TKIP][ESS]" loses its brackets and ESS to become
                // "WPA-PSK-TKIP"; an access point flagged only [ESS] becomes empty.
                String cap = apstatus[i].GetCapabilities().replace("[", "").replace("]", " ").replace("ESS", "").trim();
                // The empty case means no flag besides ESS, shown as Open.
                if (cap==null || cap.length()==0) cap = "Open";
                capa.setText(cap);
                freq.setText("Channel: " + MyUtil.getChannelNumber(apstatus[i].GetFrequency())+" ch");
                break;
            }
        }
    }

    private final BroadcastReceiver ConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (CHANGE_AP.equals(action)) {
                setConnectedAPInfo();
            }
        }
     };

    private static void showDialog(Context context, String title, String text) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);

        ad.setTitle(title);
        ad.setMessage(text);
        // With a null listener, OK just closes the dialog.
        ad.setPositiveButton("OK", null);

        ad.show();
    }

    /**
     * Converts Wi-Fi scan results into ApStatus records; returns null when WifiManager gives no
     * result list and an empty array when it gives an empty one.
     */
    public ApStatus[] getAPlist() {

        // Gets the WiFi Service.
        WifiManager wifiManager =
            (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        // Scan access points and get the result.
        wifiManager.startScan();
        // startScan only starts an asynchronous scan, so this returns the results of the last scan
        // that finished, which may come from before this call.
        List<ScanResult> scanResult = wifiManager.getScanResults();

        ApStatus[] items;

        if(scanResult==null){
            items = null;
        }else{
            // One record per scan result, in the order WifiManager returns them.
            items = new ApStatus[scanResult.size()];

            for (int i = 0; i < scanResult.size(); i++) {
                // Generate Access Point list
                items[i]=new ApStatus();
                // Only SSID, signal level, BSSID, capabilities and frequency are copied; X, Y and
                // SSIDLen stay 0.
                items[i].SetSSID(scanResult.get(i).SSID);
                items[i].SetRSSI(scanResult.get(i).level);
                items[i].SetBSSID(scanResult.get(i).BSSID);
                items[i].SetCapabilities(scanResult.get(i).capabilities);
                items[i].SetFrequency(scanResult.get(i).frequency);
            }
        }

        return items;
    }
}
