/*
 * Gives AIR the ad extension's function table, mapping three names to their hide functions;
 * getFunctions builds a new map with new function objects on every call, and dispose has nothing
 * to release.
 */
package com.heyzap.sdk.extensions.air;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.heyzap.sdk.extensions.air.functions.HideIncentivizedAdFunction;
import com.heyzap.sdk.extensions.air.functions.HideInterstitialAdFunction;
import com.heyzap.sdk.extensions.air.functions.HideVideoAdFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The AIR context of the ad extension: it names the functions that AIR may call.
 */
public class HeyzapExtensionContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		// The keys are the names callers look up, as HeyzapExtensionTest does with
		// "hideInterstitialAd".
		map.put("hideInterstitialAd", new HideInterstitialAdFunction());
		map.put("hideIncentivizedAd", new HideIncentivizedAdFunction());
		map.put("hideVideoAd", new HideVideoAdFunction());
		return map;
	}

	@Override
	public void dispose() {
	}
}
