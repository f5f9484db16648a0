/*
 * Invisible activity launched when a notification is tapped. It re-parses the payload, records
 * click event 6, then either opens a product-details activity by EAN or opens an http/https uri in
 * a browser. It finishes straight away in every path. An ActivityNotFoundException from either
 * launch is caught so the activity still finishes.
 */
package com.torlabex.dgnotifyservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sysafen.dsoNotify.DeviceSharedObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DGNotificationHandler extends Activity {
	public static final String TAG = "DGNotificationHandler";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		try {
			onHandleNestedIntent(intent);
		}catch(ActivityNotFoundException e) {
			Log.e(TAG, "No app to open the notification: "+e.getMessage());
		}
		
		// Runs after parse failures too, since onHandleNestedIntent returns instead of throwing.
		finish();
	}

	protected void onHandleNestedIntent(Intent intent) {
		String fudiID = intent.getStringExtra("fudi");
		String channel = intent.getStringExtra("channel");
		String mobileContext = intent.getStringExtra("mobileContext");
		// Extras written by DGNotificationBuilder.
		String jsonData = intent.getStringExtra("jsonPayload");
		
		String uri = "";
		String ean = "";
		String _id = "";
		String smallIcon = "";
		String largeIcon = "";
		int intentType = DGNotificationBuilder.INTENT_TYPE_VIEW;
		
		try {
			JSONObject payload = new JSONObject(jsonData);
			if(payload.has("uri")) {
				uri = payload.getString("uri");
			}
			if(payload.has("ean")) {
				ean = payload.getString("ean");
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
			//something went wrong, abend - BUT WE MUST FINISH() THE APP (event type 4 = error)
			DeviceSharedObject.trackEvent(4, fudiID, mobileContext, "Parsing payload JSON in DGNotificationHandler", e.getMessage(), "5");
			Log.e(TAG, "Message parsing failed="+e.getMessage());
			return;
		}
		
		Log.d(TAG, "Notification clicked:: "+_id+" :: "+uri+" :: "+ean+" :: "+intentType);
		
		//track this click (event type 6)
		DeviceSharedObject.trackEvent(6, fudiID, mobileContext, _id, channel, DGPollService.SERVICE_VERSION, smallIcon, largeIcon, _id);
		
		// Any intent value other than INTENT_TYPE_NOOK, including undefined ones, takes the view
		// path.
		switch(intentType) {
			case DGNotificationBuilder.INTENT_TYPE_NOOK:
				//user wants to view a singe nook product
				Intent bnIntent = new Intent("com.bn.sdk.shop.details");
				bnIntent.putExtra("product_details_ean", ean);
				startActivity(bnIntent);
				break;
			default:
				//default - the note has a uri that refers to something on the internets
				Uri viewUri = Uri.parse(uri);
				String scheme = viewUri.getScheme();
				if(scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
					Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW, viewUri);
					viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(viewIntent);
				}else {
					Log.d(TAG, "Invalid notification uri: "+uri);
				}
				break;
		}
	}
}
