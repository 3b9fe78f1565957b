/*
 * Picks a calibrated pair of measured RSSI at one metre and path-loss exponent for the running
 * device, and builds a device identifier string. The build method compares the name from
 * getDeviceModel, ignoring case, against six known models and falls back to OTHER for any other
 * name.
 */
package com.pelsanex.b4s.android.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public enum DeviceConstants {
	//RSSI@1m,				Path loss
	NEXUS_4				(-54, 1.6),
	NEXUS_5				(-60, 2.1),
	MOTOROLA_G			(-57, 2.2),
	SAMSUNG_NOTE2		(-76, 2.2),
	SAMSUNG_GALAXYS3	(-56, 2.4),
	SAMSUNG_GALAXYS5	(-77, 2.2),
	
	/**
	 * Returned by build for every model string that none of the six checks matches.
	 */
	OTHER				(-65, 2.3);
	
	// Measured RSSI at 1 m
	public double a;
	// Path loss exponent
	public double n;

	public static DeviceConstants build()
	{
		if( getDeviceModel().equalsIgnoreCase("LGE Nexus 4") ) 
			return NEXUS_4;
		if( getDeviceModel().equalsIgnoreCase("LGE Nexus 5") )
			return NEXUS_5;
		if( getDeviceModel().equalsIgnoreCase("Motorola XT1032") ) 
			return MOTOROLA_G;
		if( getDeviceModel().equalsIgnoreCase("Samsung GT-N7105") ) 
			return SAMSUNG_NOTE2;
		if( getDeviceModel().equalsIgnoreCase("Samsung GT-I9300") )
			return SAMSUNG_GALAXYS3;
		if( getDeviceModel().equalsIgnoreCase("Samsung SM-G900F") )
			return SAMSUNG_GALAXYS5;
		
		return OTHER;
	}
	
	public static String getDeviceModel()
	{
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // The manufacturer is prefixed only when the model lacks it (case-sensitive), so "LGE" and
	    // "Nexus 4" yield "LGE Nexus 4" without doubling.
	    if (model.startsWith(manufacturer))
	        return model;
	    else
	        return manufacturer + " " + model;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String getDeviceId(Context ctx){
	
		// the nominal Android way
		String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

		// manufacturer serial number, if possible (if not, continue with 'nominal' one)
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Build.UNKNOWN.equals(Build.SERIAL)) 
			deviceId += Build.SERIAL;
		// When a serial is known, it is appended to the Android ID rather than replacing it.
		return deviceId;
		
	}
	
	private DeviceConstants(double a, double n) {
		this.a = a;
		this.n = n;
	}
	
}
