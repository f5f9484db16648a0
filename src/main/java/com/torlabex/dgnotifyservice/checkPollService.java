/*
 * Native-extension function that reads a channel and a mobile context from its arguments, sends a
 * tracking event, then asks DGPollService to check polling with notification resources looked up
 * by name. If either argument is missing or cannot be read as a string, it logs and returns before
 * any event is sent. Every path returns null.
 */
package com.torlabex.dgnotifyservice;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.sysafen.dsoNotify.DeviceSharedObject;
import com.sysafen.fudiDGPoll.utils.Fudi;

public class checkPollService implements FREFunction {
	
	public static final String TAG = "DGNotify:checkPollService";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		//Retrieve channel
		String channel = null;
		try {
			channel = args[0].getAsString();
		} catch (Exception e) {
			Log.e(TAG, "Error retrieving channel: " + e.getMessage());
			return null;
		}
		String mobileContext = null;
		try {
			mobileContext = args[1].getAsString();
		} catch (Exception e) {
			Log.e(TAG, "Error retrieving mobileContext: " + e.getMessage());
			return null;
		}
		//Send Check Ping Event
		String fudiId = Fudi.get(context.getActivity().getApplicationContext());
		// The OS release string is the event payload, and it is also what the debug line logs.
		DeviceSharedObject.trackEvent(0, fudiId, mobileContext, Build.VERSION.RELEASE);
		Log.d(TAG, "Sent event check poll event: " + Build.VERSION.RELEASE);
		//Check resource
		int[] resourceArray = new int[10];
		resourceArray[DGPollService.RESOURCE_CUSTOM_LAYOUT] = context.getResourceId("layout.custom_notification");
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_DG] = context.getResourceId("drawable.dg_small");
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_HOW] = context.getResourceId("drawable.how_small");
		resourceArray[DGPollService.RESOURCE_SMALL_ICON_DRAGON] = context.getResourceId("drawable.dragon_small");
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_DG] = context.getResourceId("drawable.dg_large");
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_HOW] = context.getResourceId("drawable.how_large");
		resourceArray[DGPollService.RESOURCE_LARGE_ICON_DRAGON] = context.getResourceId("drawable.dragon_large");
		resourceArray[DGPollService.RESOURCE_TITLE] = context.getResourceId("id.notification_title");
		resourceArray[DGPollService.RESOURCE_TEXT] = context.getResourceId("id.notification_text");
		resourceArray[DGPollService.RESOURCE_IMAGE] = context.getResourceId("id.notification_image");
		DGPollService.checkPollService(context.getActivity().getApplicationContext(), channel,
				mobileContext, resourceArray);
		return null;
	}
}
