/*
 * Adobe AIR native extension entry point: each context it creates is a new DGNotifyContext, and it
 * does no setup or teardown.
 */
package com.torlabex.dgnotifyservice;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class DGNotifyANE implements FREExtension {
			
	public void dispose() {
		//do nothing!
	}

	public FREContext createContext(String extId) {
		return new DGNotifyContext();
	}

	public void initialize() {
	}

}
