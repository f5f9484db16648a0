/*
 * Connects a plugin to an AIR context in both directions. dispatchEvent hands each event name and
 * data string to the context as an asynchronous status event. setActivityProxy keeps the proxy and
 * registers lifecycle callbacks on the application that forward start, resume, pause, stop and
 * destroy to it. getActivityProxy returns the proxy last set, or null before the first call.
 */
package com.dalvara.plugins.android.dolby;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adobe.fre.FREContext;

/**
 * Adapter between a plugin and AIR: events go out as the context's status events, and the
 * lifecycle of the context's activity reaches the activity proxy.
 */
public class AIRPluginAdapter implements MMGPluginAdapter {

	private final FREContext context;
	private MMGPluginActivityProxy activityProxy;

	public AIRPluginAdapter(FREContext context) {
		this.context = context;
	}

	@Override
	public void dispatchEvent(String event, String data) {
		context.dispatchStatusEventAsync(event, data);
	}

	@Override
	public void onInitialize() {
	}

	@Override
	public void setActivityProxy(MMGPluginActivityProxy proxy) {
		activityProxy = proxy;
		final Activity activity = context.getActivity();
		// These callbacks fire for every activity of the application, so each one compares against
		// the context's activity captured above and ignores all others; created and save-state
		// events are not forwarded.
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity a) {
				if (a == activity) activityProxy.onStarted();
			}

			@Override
			public void onActivityResumed(Activity a) {
				if (a == activity) activityProxy.onResumed();
			}

			@Override
			public void onActivityPaused(Activity a) {
				if (a == activity) activityProxy.onPaused();
			}

			@Override
			public void onActivityStopped(Activity a) {
				if (a == activity) activityProxy.onStopped();
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity a) {
				if (a == activity) activityProxy.onDestroyed();
			}
		});
	}

	@Override
	public MMGPluginActivityProxy getActivityProxy() {
		return activityProxy;
	}
}
