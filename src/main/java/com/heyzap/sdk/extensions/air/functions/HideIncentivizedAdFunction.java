/*
 * A runtime-callable function that closes the incentivized ad when invoked; any exception from the
 * SDK is logged rather than thrown, and the caller always receives null.
 */
package com.heyzap.sdk.extensions.air.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.extensions.air.HeyzapExtension;

public class HideIncentivizedAdFunction implements FREFunction {
	
	private static String TAG = "HideIncentivizedAdFunction";
	
	public HideIncentivizedAdFunction() {
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			IncentivizedAd.dismiss();
		} catch (Exception e) {
			HeyzapExtension.log(e);
		}
		return null;
	}
}
