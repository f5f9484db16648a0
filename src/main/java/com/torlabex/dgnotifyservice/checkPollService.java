package com.torlabex.dgnotifyservice;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.sysafen.dsoNotify.DeviceSharedObject;
import com.sysafen.fudiDGPoll.utils.Fudi;

/**
 * AIR native function: args[0] is the channel and args[1] is the mobile context; it sends a check
 * event and then starts or toggles polling.
 */
public class checkPollService implements FREFunction {
	
	public static final String TAG = "DGNotify:checkPollService";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		//Retrieve channel
		String channel = null;
		// If an argument is missing or the wrong type, the error is logged and the call returns
		// null without tracking or polling.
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
		// The check event is sent before the resources are resolved, so it goes out even if the
		// later poll setup has problems.
		DeviceSharedObject.trackEvent(0, fudiId, mobileContext, Build.VERSION.RELEASE);
		Log.d(TAG, "Sent event check poll event: " + Build.VERSION.RELEASE);
		//Check resource
		int[] resourceArray = new int[10];
		// getResourceId looks up names in the AIR app package; the index order must stay the same
		// as the array layout in MainActivity.
		resourceArray[0] = context.getResourceId("layout.custom_notification");
		resourceArray[1] = context.getResourceId("drawable.dg_small");
		resourceArray[2] = context.getResourceId("drawable.how_small");
		resourceArray[3] = context.getResourceId("drawable.dragon_small");
		resourceArray[4] = context.getResourceId("drawable.dg_large");
		resourceArray[5] = context.getResourceId("drawable.how_large");
		resourceArray[6] = context.getResourceId("drawable.dragon_large");
		resourceArray[7] = context.getResourceId("id.notification_title");
		resourceArray[8] = context.getResourceId("id.notification_text");
		resourceArray[9] = context.getResourceId("id.notification_image");
		DGPollService.checkPollService(context.getActivity().getApplicationContext(), channel,
				mobileContext, resourceArray);
		return null;
	}
}
