package com.sysafen.fudiDGPoll.utils;

import android.content.Context;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties class.
 */
public class SystemPropertiesProxy
{
	/**
	 * Returns the property's value, or "" when it is not set or can't be read.
	 */
	public static String get(Context context, String key)
	{
		try
		{
			// The class is hidden from the SDK, so it is loaded by reflection. Any failure here,
			// including a missing class or method, returns "".
			Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
			// Because "" is the default, an unset property and a failed read give the same result.
			return (String) systemProperties.getMethod("get", String.class, String.class).invoke(null, key, "");
		}catch(Exception e)
		{
			return "";
		}
	}
}
