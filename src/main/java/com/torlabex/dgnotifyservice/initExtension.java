/*
 * Native-extension function that only logs an init message and returns null; it keeps no state.
 */
package com.torlabex.dgnotifyservice;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class initExtension implements FREFunction {
	
	public static final String TAG = "DGNotify:initExtension";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(TAG, "Extension Init");
		return null;
	}
}
