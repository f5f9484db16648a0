// Stand-in for the ad SDK's incentivized ad; no ad service is reached.
package com.heyzap.sdk.ads;

import android.util.Log;

public class IncentivizedAd {

	public static void dismiss() {
		Log.d("IncentivizedAd", "incentivized ad dismissed");
	}
}
