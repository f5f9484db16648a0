/*
 * Parses a JSON payload polled from the server and posts a system notification for it. Tapping the
 * notification opens DGNotificationHandler with the same payload plus the alarm's fudi, channel
 * and mobile context. The icon comes from a resource-id array carried on the service intent that
 * triggered the poll. The notification id and the PendingIntent request code both come from
 * _id.hashCode(), so a repeated _id replaces the earlier notification and refreshes its extras,
 * and all payloads without _id share one id.
 */
package com.torlabex.dgnotifyservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sysafen.dsoNotify.DeviceSharedObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DGNotificationBuilder {
	public static final int INTENT_TYPE_VIEW = 0;
	public static final int INTENT_TYPE_NOOK = 1;
	
	public static final String TAG = "DGNotificationBuilder";
	
	public static void buildDGNotification(String jsonPayload, DGPollService alarmService, DGPollServiceAlarm alarm, Intent intent) {
		String title;
		String message;
		String iUrl = "";
		String iEan = "";
		String _id = "";
		// Without an "intent" key the tap opens the uri (view) rather than a product.
		int intentType = INTENT_TYPE_VIEW;
		String smallIcon = "";
		String largeIcon = "";
		
		//we have to extract some parts from the JSON payload
		try {
			JSONObject payload = new JSONObject(jsonPayload);
			// title and message are required: getString throws JSONException when either is
			// absent, which lands in the catch and aborts the notification.
			title = payload.getString("title");
			message = payload.getString("message");
			if(payload.has("uri")) {
				iUrl = payload.getString("uri");
			}
			if(payload.has("ean")) {
				iEan = payload.getString("ean");
			}
			if(payload.has("intent")){
				intentType = payload.getInt("intent");
			}
			if(payload.has("_id")) {
				_id = payload.getString("_id");
			}
			if(payload.has("icon_small")) {
				smallIcon = payload.getString("icon_small");
			}
			if(payload.has("icon_large")) {
				largeIcon = payload.getString("icon_large");
			}
		}catch(JSONException e) {
			//something went wrong, abend (event type 4 = error)
			DeviceSharedObject.trackEvent(4, alarm.getFudiId(), alarm.getMobileContext(), "Parsing payload JSON in DGNotificationBuilder", e.getMessage(), "4");
			Log.e(TAG, "Message parsing failed="+e.getMessage());
			return;
		}
		
		Log.d(TAG, "Received notification: "+title+" :: "+message+" :: "+iUrl+" :: "+intentType+" :: "+iEan+" :: "+smallIcon+" :: "+largeIcon);
		
		//then we can build our notification
		if(intentType == INTENT_TYPE_NOOK && iEan.equals("")) {
			//invalid notification requested
			Log.d(TAG, "Invalid notification request: A Nook intentType must supply an ean");
			// The handler passes ean straight to the product-details activity, so a Nook
			// notification without one is dropped here.
			return;
		}
		
		//an intent that calls the notification handler
		Intent notificationIntent = new Intent(alarmService.getApplicationContext(), DGNotificationHandler.class);
		//including the payload
		notificationIntent.putExtra("jsonPayload", jsonPayload);
		// These extras let the handler track the click without the alarm object.
		notificationIntent.putExtra("fudi", alarm.getFudiId());
		notificationIntent.putExtra("channel", alarm.getChannel());
		notificationIntent.putExtra("mobileContext", alarm.getMobileContext());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					
		//an intent to run when the user taps the notification
		PendingIntent appIntent = PendingIntent.getActivity(alarmService, _id.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The triggering intent must carry "resourceArray", indexed by the
		// DGPollService.RESOURCE_* constants.
		int resourceArray[] = intent.getIntArrayExtra("resourceArray");
		
		// Defaults to the DG small icon when icon_small is absent or unrecognised.
		int setIcon = resourceArray[DGPollService.RESOURCE_SMALL_ICON_DG];
		if(smallIcon.equals("dg")) {
			setIcon = resourceArray[DGPollService.RESOURCE_SMALL_ICON_DG];
		}else if(smallIcon.equals("dragon")) {
			setIcon = resourceArray[DGPollService.RESOURCE_SMALL_ICON_DRAGON];
		}else if(smallIcon.equals("how")) {
			setIcon = resourceArray[DGPollService.RESOURCE_SMALL_ICON_HOW];
		}
		
		// A recognised large icon overrides the small one; for example icon_small "dragon" with
		// icon_large "how" ends at resourceArray[RESOURCE_LARGE_ICON_HOW], while an unknown large
		// name keeps the small choice.
		if(!largeIcon.equals("")) {
			//use a large icon
			if(largeIcon.equals("dg")) {
				setIcon = resourceArray[DGPollService.RESOURCE_LARGE_ICON_DG];
			}else if(largeIcon.equals("dragon")) {
				setIcon = resourceArray[DGPollService.RESOURCE_LARGE_ICON_DRAGON];
			}else if(largeIcon.equals("how")) {
				setIcon = resourceArray[DGPollService.RESOURCE_LARGE_ICON_HOW];
			}
		}
		
		//issue the notification
		Notification n = new Notification(setIcon, message, System.currentTimeMillis());
		n.setLatestEventInfo(alarmService, title, message, appIntent);
		
		// Adds sound to whatever defaults are set, and FLAG_AUTO_CANCEL removes the notification
		// once tapped.
		n.defaults |= Notification.DEFAULT_SOUND;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		
		//track this - the notification was displayed (event type 8)
		DeviceSharedObject.trackEvent(8, alarm.getFudiId(), alarm.getMobileContext());
		
		//show the notification
		Log.d(TAG, "Send notification: "+_id.hashCode());
		NotificationManager nm = (NotificationManager) alarmService.getSystemService(Context.NOTIFICATION_SERVICE);
		// notify with an existing id updates that notification in place instead of stacking a new
		// one.
		nm.notify(_id.hashCode(), n);
		Log.d(TAG,"Sent!");
	}
}
