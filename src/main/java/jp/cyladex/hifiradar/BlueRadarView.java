/*
 * Shows the connected Wi-Fi access point's SSID, security flags, channel, IP address and link
 * speed in a fragment with an ad banner. onCreateView inflates the layout, fills the fields once,
 * then registers a receiver so that each change-AP broadcast refills them. Security and channel
 * come from matching the connected SSID against the list HiFiRadarView.getAPlist returns, while
 * SSID, IP and link speed come from WifiManager. The banner is resumed, paused and destroyed with
 * the fragment, and an interstitial is requested each time the fragment stops.
 */
package jp.cyladex.hifiradar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BlueRadarView extends Fragment {
    View blueRadarView;
    /**
     * A broadcast with exactly this action makes the receiver below refresh the shown values.
     */
    private static final String CHANGE_AP = "jp.cyladex.hifiradar.HiFIRadarActivity.ACTION_CHANGE_AP";
    /**
     * Static, so the slide hint appears on the first view creation of any instance in the process,
     * not once per instance.
     */
    private static boolean firstShow = true;
    private AdView adView;
    private MyInterStitial myIS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Must be assigned before setConnectedAPInfo runs, because that method finds all its text
        // views inside this view.
        blueRadarView = inflater.inflate(R.layout.blue_radar_view, container, false);

        // Show AP Information
        setConnectedAPInfo();

        // Setting Receiver for AP Information
        IntentFilter filter = new IntentFilter(CHANGE_AP);
        // Registered on the view's context and unregistered only in onDestroy, so refreshes keep
        // arriving while the fragment exists, even when it is not on screen.
        blueRadarView.getContext().registerReceiver(ConnectedReceiver, filter);

        // When first shown, display toast asking to slide
        if (firstShow) {
            Toast.makeText(blueRadarView.getContext(), "<<<--- Please Slide --->>>", Toast.LENGTH_LONG).show();
            firstShow = false;
        }

        // Setting Ad Mob
        // A view made again while this fragment lives releases the banner of the one before.
        if (adView != null) adView.destroy();
        adView = new AdView(blueRadarView.getContext());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        FrameLayout layout = (FrameLayout)blueRadarView.findViewById(R.id.AdMobBlue);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Load InterStitial
        myIS = MyInterStitial.getInstance();
        
        return blueRadarView;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // adView is created in onCreateView, which runs before onResume, so it is set by the time
        // this line runs.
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
        // Asks for the interstitial every time the fragment stops.
        myIS.displayInterstitial();
        super.onStop();
    }

    @Override
    public void onDestroy(){
        // Unregister the receiver.
        blueRadarView.getContext().unregisterReceiver(ConnectedReceiver);
        adView.destroy();
        super.onDestroy();
    }

    public boolean checkWiFistatus() {
        WifiManager wifiManager =
                (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public void setConnectedAPInfo() {
        TextView ssid = (TextView)blueRadarView.findViewById(R.id.SSID);
        TextView capa = (TextView)blueRadarView.findViewById(R.id.Capa);
        TextView freq = (TextView)blueRadarView.findViewById(R.id.Freq);
        TextView ipaddress = (TextView)blueRadarView.findViewById(R.id.IPAddress);
        TextView linkspeed = (TextView)blueRadarView.findViewById(R.id.LinkSpeed);

        // Placeholders are written first, so a null list leaves "none"/"disconnect" values instead
        // of stale ones from an earlier call.
        ssid.setText("SSID: " + getText(R.string.none));
        capa.setText(getText(R.string.disconnect));
        freq.setText("Channel: " + getText(R.string.none));
        ipaddress.setText("IPAddr: " + getText(R.string.none));
        linkspeed.setText("Link: " + getText(R.string.none));

        WifiManager wifiManager =
                (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo winfo = wifiManager.getConnectionInfo();

        // Capability and channel are looked up in this list by SSID below; null means there is no
        // list and only placeholders stay.
        ApStatus[] apstatus = HiFiRadarView.getAPlist();

        // The dialog is only a warning; the method carries on and still shows whatever the
        // connection info and list hold.
        if (!checkWiFistatus()) showDialog(blueRadarView.getContext(), "Error", "Please turn on the WiFi.");

        if (apstatus==null) return;

        // WifiManager wraps a valid UTF-8 SSID in double quotes while scan results carry it bare,
        // so the quotes are stripped before comparing: "\"Home\"" becomes Home.
        String mySsid = winfo.getSSID().replace("\"", "");
        ssid.setText("SSID: "+ mySsid);
        ipaddress.setText("IPAddr: "+ MyUtil.getIpAddress(winfo.getIpAddress()));
        linkspeed.setText("Link: "+ String.valueOf(winfo.getLinkSpeed()+ " Mbps"));

        // Stops at the first entry with the same SSID, so when several access points share a name
        // the first in the list supplies capability and channel; with no match both keep their
        // placeholders.
        for (int i = 0; i < apstatus.length; i++) {
            if (apstatus[i].GetSSID().equals(mySsid)) {
                // Turns the bracketed flags into space-separated words without ESS:
                // "[WPA2-PSK-CCMP][ESS]" becomes "WPA2-PSK-CCMP]ESS]", then "WPA2-PSK-CCMP ESS ",
                // then "WPA2-PSK-CCMP  ", trimmed to "WPA2-PSK-CCMP".
                String cap = apstatus[i].GetCapabilities().replace("[", "").replace("]", " ").replace("ESS", "").trim();
                // An access point whose only flag is [ESS] ends up empty here and is shown as
                // Open.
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
            // Any other action reaching this receiver is ignored.
            if (CHANGE_AP.equals(action)) {
                setConnectedAPInfo();
            }
        }
    };

    private static void showDialog(Context context, String title, String text) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);

        ad.setTitle(title);
        ad.setMessage(text);
        // The OK button has no listener, so pressing it only dismisses the dialog.
        ad.setPositiveButton("OK", null);

        ad.show();
    }
}
