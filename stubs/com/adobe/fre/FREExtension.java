// Stand-in for the Adobe AIR runtime's extension entry point (com.adobe.fre); AIR itself is not available here.
package com.adobe.fre;

public interface FREExtension {

	public void initialize();

	public FREContext createContext(String contextType);

	public void dispose();
}
