/*
 * Supplies the pager with three radar fragments, chosen by page position.
 */
package jp.cyladex.hifiradar;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class RadarPagerAdapter extends FragmentPagerAdapter {

	private Context mContext;
	private MyInterStitial mis;
	
	public RadarPagerAdapter(FragmentManager fm,Context c) {
		super(fm);
		mContext = c;
	}

	@Override
	public Fragment getItem(int pos) {
		Fragment f;
		// Positions 0 and 1 give blue and green, and any other position gives red.
		if ( pos == 0 ) {
			f = new BlueRadarView();
		} else if ( pos == 1 ) {
			f = new GreenRadarView();
		} else {
			f = new RedRadarView();
		}
		return f;
	}

	@Override
	public int getCount() {
		// Fixes the page count at three, matching the positions getItem handles.
		return(3);
	}


}
