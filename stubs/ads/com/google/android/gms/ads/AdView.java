// Stands in for the Google Mobile Ads SDK, which no registry here serves: a plain banner area,
// hidden in its layout until an ad is loaded into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	public void loadAd(AdRequest adRequest) {
		// Only shows the view, unlike the SDK, whose loadAd requests an ad over the network.
		setVisibility(View.VISIBLE);
	}
}
