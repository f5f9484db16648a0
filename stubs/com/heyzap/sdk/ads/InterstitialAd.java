// Stand-in for the ad SDK's interstitial ad; no ad service is reached.
package com.heyzap.sdk.ads;

import android.util.Log;

public class InterstitialAd {

	public static void dismiss() {
		Log.d("InterstitialAd", "interstitial ad dismissed");
	}
}
