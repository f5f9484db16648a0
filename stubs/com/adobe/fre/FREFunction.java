// Stand-in for the Adobe AIR runtime's native function (com.adobe.fre); AIR itself is not available here.
package com.adobe.fre;

public interface FREFunction {

	public FREObject call(FREContext context, FREObject[] args);
}
