// Stand-in for the Adobe AIR runtime's extension context (com.adobe.fre). The host (AIR, or the start
// example Host) hands it the AIR app's activity and a receiver for its status events with attach.
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {

	private Activity activity;
	private BiConsumer<String, String> statusEvents;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** Host side: the AIR app's activity, and where status events go. */
	public void attach(Activity activity, BiConsumer<String, String> statusEvents) {
		this.activity = activity;
		this.statusEvents = statusEvents;
	}

	public Activity getActivity() {
		return activity;
	}

	public void dispatchStatusEventAsync(String code, String level) {
		Log.d("FREContext", "status event: " + code + " " + level);
		if (statusEvents != null) {
			statusEvents.accept(code, level);
		}
	}

	/** Looks up "type.name" among the AIR app package's resources; 0 when there is none. */
	public int getResourceId(String name) {
		int dot = name.indexOf('.');
		return activity.getResources().getIdentifier(name.substring(dot + 1), name.substring(0, dot),
				activity.getPackageName());
	}
}
