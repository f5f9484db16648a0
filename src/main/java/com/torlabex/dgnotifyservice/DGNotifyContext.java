package com.torlabex.dgnotifyservice;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The AIR context of the notification poll extension: it names the functions that AIR may call.
 */
public class DGNotifyContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		// The keys are the names AIR calls the functions by; every call builds new function
		// instances.
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		map.put("initExtension", new initExtension());
		map.put("checkPollService", new checkPollService());
		return map;
	}

	@Override
	public void dispose() {
	}
}
