/*
 * Hosts a swipeable pager of three radar fragments and sets up the shared interstitial ad, asking
 * it to show each time the activity stops.
 */
package jp.cyladex.hifiradar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;

public class MainActivity extends FragmentActivity {

	private MyInterStitial mis;
	private ViewPager mViewPager;
	private RadarPagerAdapter mPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must precede setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.RadarDualView);
		mPager = new RadarPagerAdapter(getSupportFragmentManager(),this);
		mViewPager.setAdapter(mPager);
		mis=MyInterStitial.getInstance();
		mis.adInitial(this);
	}
	
	@Override
	protected void onStop() {
		// Called on every stop, but MyInterStitial shows at most one ad per 15-second interval.
		mis.displayInterstitial();
		super.onStop();
	}
	
}
