// Stand-in for the ad SDK's video ad; no ad service is reached.
package com.heyzap.sdk.ads;

import android.util.Log;

public class VideoAd {

	public static void dismiss() {
		Log.d("VideoAd", "video ad dismissed");
	}
}
