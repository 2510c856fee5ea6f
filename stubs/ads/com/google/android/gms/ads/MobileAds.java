// Stands in for the Google Mobile Ads SDK, which no registry here serves: there is no ad
// network to start, so initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	/**
	 * Empty body; the SDK's initialize starts the ads library.
	 */
	public static void initialize(Context context, String applicationCode) {
	}
}
