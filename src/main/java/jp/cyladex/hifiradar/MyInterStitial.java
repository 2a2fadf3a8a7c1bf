/*
 * Single shared instance that loads an interstitial ad and shows it at most once per interval;
 * adInitial must run before either display method, since both use the ad it creates.
 */
package jp.cyladex.hifiradar;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

public final class MyInterStitial {

	private InterstitialAd interstitial;
	private AdRequest adRequestI;
	/**
	 * Static and reset to 0 by adInitial, so the first display call after setup always passes the
	 * interval check.
	 */
	private static long preShowTime=0;
	
	private static final long showInterval=15000;	// (ms)
	
	private static final MyInterStitial instance=new MyInterStitial();

	public static MyInterStitial getInstance() {
		return instance;
	}
	
	private MyInterStitial() {
		
	}
	
	public void adInitial(Context context) {
		preShowTime=0;
		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adRequestI =new AdRequest.Builder().build();
		interstitial.loadAd(adRequestI);
	}

	public void displayInterstitial() {
		showInterstitial();
	}

	/**
	 * Bypasses the interval, and neither records the show time nor reloads.
	 */
	public void forceDisplayInterstitial() {
		if(interstitial.isLoaded())
			interstitial.show();
	}

	private synchronized void showInterstitial() {
		Date cur = new Date();
		// Example: after a show at 100000 ms, a call at 110000 is skipped because 10000 < 15000,
		// and a call at 115000 passes.
		if(cur.getTime() - preShowTime >= showInterval){
			if(interstitial.isLoaded()){
				preShowTime = cur.getTime();
				interstitial.show();
			}
			// Reloads whenever the interval has passed, even when no ad was ready, so a load that
			// was not ready is requested again.
			resetInterstitial();
		}
	}

	private void resetInterstitial() {
		interstitial.loadAd(adRequestI);
	}
	
}
