/*
 * Static helpers that space-join their arguments and log them under "ANE." plus tag
 * ("ANE.Extension" by default); every call is a no-op until enabled is set true.
 */
package com.sysafen.extensions.referral.utility;

import android.util.Log;

public class ExtLog 
{
	public static boolean enabled; 
	public static String tag;
	static
	{
		enabled = false; 
		tag = "Extension"; 
	}
	public static void debug(String... s)
	{
		if(!enabled) return; 
		Log.d("ANE."+tag, joinStrings(s, " ")); 
	}
	public static void warn(String... s)
	{
		if(!enabled) return; 
		Log.w("ANE."+tag, joinStrings(s, " "));
	}
	public static void error(String... s)
	{
		if(!enabled) return; 
		Log.e("ANE."+tag, joinStrings(s, " "));
	}
	public static void info(String... s)
	{
		if(!enabled) return; 
		Log.i("ANE."+tag, joinStrings(s, " "));
	}
	public static void verbose(String... s)
	{
		if(!enabled) return; 
		Log.v("ANE."+tag, joinStrings(s, " "));
	}
	private static String joinStrings(String[] s, String delimiter)
	{
		StringBuilder sb = new StringBuilder(); 
		
		for(int i=0; i < s.length; i++)
		{
			sb.append(s[i]);
			// Stops before appending a delimiter after the last item, so ("a","b") gives "a b" and
			// no arguments give an empty string.
			if(i == s.length - 1)
			{
				break; 
			}
			sb.append(delimiter);
			
		}
		return sb.toString();
	}
}
