/*
 * Collects identifying details of the running Android device. getBralelioDeviceInfoHeader packs
 * the manufacturer, model, the fixed platform "Android", the OS release and the Android ID into
 * one space-separated header value. getDeviceProperties returns ten unmodified values in the order
 * listed in its comment. Both read the manufacturer reflectively and take the ID from
 * getDeviceUDID, and both fall back to "UNKNOWN" when either value cannot be read.
 */
package com.bralelio.analytics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

public class DeviceInfo {
	public static String getBralelioDeviceInfoHeader(Context context) {
		// Device Manufacturer, Device Model, OS, OS Version, Identifier
		
		String manufacturer;
		try {
			// Any Throwable from this reflective read, including a null field value, drops to
			// "UNKNOWN" below.
			Field f = Build.class.getDeclaredField("MANUFACTURER");
			manufacturer = f.get(Build.class).toString().replace(" ","_");
		} catch (Throwable unused) {
			manufacturer = "UNKNOWN";
		}
		
		// Spaces become underscores so the header can still be split on spaces, e.g. model "Tab
		// 10" gives "Tab_10".
		String model = Build.MODEL.replace(" ","_");
		String platform = "Android";
		String version = Build.VERSION.RELEASE.replace(" ","_");
		String udid = DeviceInfo.getDeviceUDID(context);
		
		return String.format("%s/%s %s %s %s", manufacturer, model, platform, version, udid);
	}
	
	public static String[] getDeviceProperties(Context context) {
		/**
		 * Device properties.
		 * 
		 * 0: appname
		 * 1: abi
		 * 2: brand
		 * 3: device
		 * 4: manufacturer
		 * 5: model
		 * 6: product
		 * 7: platform
		 * 8: version
		 * 9: udid
		 */
		
		// Get the human-readable app name from the package name
		String appname = context.getPackageName();
		if(appname != null) {
			// Keeps the last dot-separated segment, e.g. "com.example.myapp" gives "myapp"; a name
			// without dots is kept whole.
			String[] packNameParts = appname.split("\\.");
			if(packNameParts.length > 1) {
				appname = packNameParts[packNameParts.length - 1];
			}
		}
		else {
			appname = "UNKNOWN";
		}

		String abi = Build.CPU_ABI;
		String brand = Build.BRAND;
		String device = Build.DEVICE;
		
		String manufacturer;
		try {
			Field f = Build.class.getDeclaredField("MANUFACTURER");
			manufacturer = f.get(Build.class).toString(); 
		} catch (Throwable unused) {
			manufacturer = "UNKNOWN";
		}
		
		String model = Build.MODEL;
		String product = Build.PRODUCT;
		String platform = "Android";
		String version = Build.VERSION.RELEASE;
		String udid = DeviceInfo.getDeviceUDID(context);
		
		return new String[]{appname, abi, brand, device, manufacturer, model, product, platform, version, udid};
	}
	
	public static String getDeviceUDID(Context context) {
		String deviceUDID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		if(deviceUDID == null) {
			deviceUDID = "UNKNOWN";
		}
		return deviceUDID;
	}
}
