/*
 * Reports whether the app holds coarse or fine location permission. Devices below API 23 always
 * count as permitted, because permissions there are granted at install time.
 */
package com.evvovel.gatemate.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class LocationPermissionChecker {

	/**
	 * Checks whether application has location permissions. This function
	 * returns always true below api 23.
	 *
	 * @param context A context for check permission to
	 * @return true if has permission, false otherwise
	 */
	public static boolean hasLocationPermission(Context context) {
		/**
		 * Check for permission only when api is 23 and above
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			/**
			 * Either coarse or fine location is enough
			 */
			if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				/**
				 * If neither of required permission granted then return false
				 */
				return false;
			}
		}
		// Reached below API 23, or when at least one of the two permissions is granted.
		return true;
	}
}
