/*
 * Static helpers reporting coarse-location permission state, whether device location is switched
 * on, and two flags kept in the default shared preferences.
 */
package com.evvovel.gatemate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class LocationPermissions {

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Android's rationale check returns false both before the first request and after the user
     * blocks further prompts, so the permission_requested flag from markPermissionRequested tells
     * the two apart; all three conditions together mean the system dialog will no longer appear.
     */
    public static boolean isLocationPermanentlyDenied(Activity context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return !LocationPermissions.hasLocationPermission(context)
                && sharedPref.getBoolean("permission_requested", false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationModeEnabled(Context context) {
        if (isAtLeastMarshmallow()) {
            // Starts at OFF so that a missing setting counts as location switched off.
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
            }

            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Below Android 6.0 the location mode is not checked and is reported as on.
            return true;
        }
    }

    public static boolean isLocationNotRequired(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Until a value is stored, the default is true on Android 6.0 and later and false below
        // it.
        return sharedPref.getBoolean("location_not_required", isAtLeastMarshmallow());
    }

    public static void clearLocationNotRequired(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("location_not_required", false)
                .apply();
    }

    public static void markPermissionRequested(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("permission_requested", true)
                .apply();
    }


}
