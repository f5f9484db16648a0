package com.dalvara.plugins.android.dolby;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base plugin class; dispatches events through its adapter.
 */ 
public class MMGPlugin {

	public Activity activity;
	MMGPluginAdapter adapter;

	public MMGPlugin(Activity activity, MMGPluginAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	public void onInitialize() {
	}

	/**send an event name without a data payload */
	public void dispatchEvent(String eventName) {
		// Sends an empty string as the payload, not null.
		dispatchEvent(eventName, "");
	}

	/**send an event through the adapter, with the specified data payload*/
	public void dispatchEvent(String eventName, String eventData) {
		adapter.dispatchEvent(eventName, eventData);
	}

	/**
	 * jsonData must not be null, because toString is called on it.
	 */
	public void dispatchEvent(String eventName, JSONObject jsonData) {
		dispatchEvent(eventName, jsonData.toString());
	}

	
	/**
	 * Builds a fresh payload such as {"errorId":-2,"message":"..."}. The fallback string is sent
	 * only if building the JSON throws.
	 */
	public void dispatchErrorEvent(String eventName, String msg, int errorId) {
		String errData = "{'errorId':-1000,'message':'parse failed'}";
		JSONObject data = new JSONObject();
		try {
			data.put("errorId", errorId);
			data.put("message", msg);
			errData = data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dispatchEvent(eventName, errData);

	}

	/**helper method to generate a JSON error payload for error status events.
	 * example payload:
	 * {errorId:-2,message:'an error occurred'}*/
	public void dispatchErrorEvent(String eventName, String msg, int errorId,
			JSONObject data) {
		String errData = "{'errorId':-1000,'message':'parse failed'}";
		try {
			data.put("errorId", errorId);
			data.put("message", msg);
			errData = data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dispatchEvent(eventName, errData);

	}

}
