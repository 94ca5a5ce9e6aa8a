// Stand-in for the Google Mobile Ads AdView: no ad service here; shows a plain placeholder strip.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// Unlike the Mobile Ads SDK, loadAd fetches nothing here; it only restyles this view.
		setText("Ad");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.GRAY);
		setGravity(Gravity.CENTER);
	}

	// No ad is loading or refreshing, so there is nothing to pause, resume or release.
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
