/*
 * MMGPlugin routes its event names and payloads here; the adapter also stores the lifecycle proxy.
 */
package com.dalvara.plugins.android.dolby;

public interface MMGPluginAdapter {

	public void dispatchEvent(String event, String data);

	public void onInitialize();
	
	public void setActivityProxy(MMGPluginActivityProxy proxy);

	public MMGPluginActivityProxy getActivityProxy();
}
