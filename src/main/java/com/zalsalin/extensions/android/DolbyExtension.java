/*
 * Extension entry point: createContext returns a new DolbyExtensionContext for any extension id,
 * while initialize and dispose do nothing.
 */
package com.zalsalin.extensions.android;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class DolbyExtension implements FREExtension {

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String extId) {
		return new DolbyExtensionContext();
	}
}
