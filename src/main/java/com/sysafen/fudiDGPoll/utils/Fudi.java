/*
 * Builds a per-device identifier: a one-letter code for its source followed by a UUID, cached in
 * static fields and a private preferences file. get prefers the cached value, then a stored one,
 * then tries Android ID, serial number, telephony device ID and Wi-Fi MAC in turn, turning the
 * first usable one into a name-based UUID, and falls back to a random UUID; saveFudi stores the
 * chosen pair.
 */
package com.sysafen.fudiDGPoll.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class Fudi 
{
	protected static final String PREFS_FILE = "fudi";
	protected static final String PREFS_DEVICE_ID = "fudi";
	protected static final String PREFS_DEVICE_ID_TYPE = "fudi_type";
	
	private static String _fudiType = "";
	private static String _fudi = "";
	
	public static String getType(Context context)
	{
		get(context);
		
		return _fudiType;
	}
    /**
     * Return pseudo unique ID
     * @return ID
     */
    public static String get(Context context) 
    {
    	// A non-empty cached _fudi means this process already chose the ID, so no preference or
    	// system lookups run.
    	if (!_fudi.equals("")) 
    	{
    		return _fudiType+_fudi;
    	} 
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	String id = prefs.getString(PREFS_DEVICE_ID, null);
    	String idtype = prefs.getString(PREFS_DEVICE_ID_TYPE, null);
    	
        if (id != null) {
           _fudiType = idtype;
           _fudi = id;
            
            // Rewrites the same stored pair, so a value saved by an earlier run wins over every
            // hardware source.
            return saveFudi(context);
        }
        
    	String androidId = null;    
        try
        {
        	 androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        	 // skip the value shared by many devices
        	 if(androidId!=null && !androidId.equals("") && !androidId.equals("9774d56d682e549c"))
             {
        		_fudiType = "w";
                // A name-based UUID is deterministic, so the same Android ID always yields "w"
                // plus the same 36-character UUID.
                _fudi =java.util.UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                return saveFudi(context);
             }
        }catch(Exception e){}

        try
        {
        	String serial=SystemPropertiesProxy.get(context,"ro.serialno" );
        	if(serial!=null && !serial.equals(""))
        	{
        		_fudiType = "v";
        		_fudi =java.util.UUID.nameUUIDFromBytes(serial.getBytes("utf8")).toString();
        		return saveFudi(context);
        	}
        }catch(Exception e){}
        
        try
        {
        	 TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	 String tmDevice = tm.getDeviceId(); //for gsm, the imei
        	 if(tmDevice!=null&&!tmDevice.equals(""))
             {
        		_fudiType = "x";
                _fudi =java.util.UUID.nameUUIDFromBytes(tmDevice.getBytes("utf8")).toString();
                return saveFudi(context);
             }
        }catch(Exception e){}
        
        try
        {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wm.getConnectionInfo();
                
	        	String macId=wInfo.getMacAddress();
	        	// Accepts a 17-character address (six pairs plus five colons) or a bare
	        	// 12-character one.
	        	if(macId!=null && (macId.length()==17||macId.length()==12))
	        	{
	        		_fudiType = "y";
	        		_fudi =java.util.UUID.nameUUIDFromBytes(macId.getBytes("utf8")).toString();
	        		return saveFudi(context);
	        	}
        }catch(Exception e){}   
        
        // A random UUID cannot be reproduced, so only the saved preference keeps this value stable
        // across runs.
        _fudiType = "z";
        _fudi = java.util.UUID.randomUUID().toString();
                   
        return saveFudi(context);
    }
    
    private static String saveFudi(Context context)
    {
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	// commit writes synchronously, so the pair is stored before the ID is returned.
    	prefs.edit().putString(PREFS_DEVICE_ID, _fudi).putString(PREFS_DEVICE_ID_TYPE, _fudiType).commit();
    	
    	return _fudiType+_fudi;
    }
}
