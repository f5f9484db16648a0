package com.sysafen.dsoNotify;

import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device shared object (DSO): the values that the server keeps for a device, such as
 * notify<channel> = "true", and the client of the event server that tracks what the device does.
 */
public class DeviceSharedObject {
	public static final String TAG = "DeviceSharedObject";
	public static final String DSO_URI = "http://poll-server.example:29445/dso";
	public static final String EVENT_URI = "http://poll-server.example:29445/event";

	//events go out one after another, off the caller's thread
	private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor();

	/**
	 * This tells an empty object the server sent apart from a failed fetch, which also has no
	 * data.
	 */
	public boolean fromServer = false;
	public Map<String, String> data = new HashMap<String, String>();

	/**
	 * Fetches the device's object; when the server can't be reached or read, the object has
	 * fromServer false and no data.
	 */
	public static DeviceSharedObject getFromServer(String fudi, String appId, String mobileContext) {
		DeviceSharedObject dso = new DeviceSharedObject();
		try {
			// Each parameter is URL-encoded. A null fudi, appId or mobileContext throws here; the
			// catch below then returns an empty object.
			HttpGet get = new HttpGet(DSO_URI + "?d=" + URLEncoder.encode(fudi, "UTF-8") + "&a="
					+ URLEncoder.encode(appId, "UTF-8") + "&c=" + URLEncoder.encode(mobileContext, "UTF-8"));
			JSONObject json = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(get).getEntity()));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every value is stored as a string, so JSON true and the string "true" are both
				// read back as "true".
				dso.data.put(key, json.get(key).toString());
			}
			// This is set only after every key is copied. A failure partway leaves some data in
			// the object with fromServer still false.
			dso.fromServer = true;
		} catch (Exception e) {
			Log.e(TAG, "DSO fetch failed: " + e);
		}
		return dso;
	}

	public static void trackEvent(final int type, final String fudi, final String mobileContext, final String... params) {
		// The post runs on the single event thread, so events reach the server in call order and
		// the caller never waits on the network. A failed post is only logged.
		EVENTS.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject event = new JSONObject();
					event.put("type", type);
					event.put("fudi", fudi);
					event.put("context", mobileContext);
					// Calling with no params sends an empty array.
					event.put("params", new JSONArray(params));
					HttpPost post = new HttpPost(EVENT_URI);
					post.setEntity(new StringEntity(event.toString(), "UTF-8"));
					EntityUtils.consume(new DefaultHttpClient().execute(post).getEntity());
				} catch (Exception e) {
					Log.e(TAG, "Event " + type + " not tracked: " + e);
				}
			}
		});
	}
}
