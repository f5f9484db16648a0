package com.heyzap.sdk.extensions.air;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * Entry point of the ad extension that AIR loads; its functions log their errors here.
 */
public class HeyzapExtension implements FREExtension {

	public static final String TAG = "HeyzapExtension";

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String extId) {
		// Every call returns a new context; extId is not read.
		return new HeyzapExtensionContext();
	}

	@Override
	public void dispose() {
	}

	public static void log(Exception e) {
		// The exception goes to the log with its stack trace, under TAG.
		Log.e(TAG, "Ad SDK error: " + e.getMessage(), e);
	}
}
