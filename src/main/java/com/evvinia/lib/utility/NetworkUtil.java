package com.evvinia.lib.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/** Connectivity checks (needs ACCESS_NETWORK_STATE). */
public class NetworkUtil {

    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifi(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isMobileConnection(Context context) {
        return isMobileConnected(context);
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo ni = activeNetwork(context);
        return ni != null && ni.isRoaming();
    }

    /** A mobile connection of 3G speed or better. */
    public static boolean isFastConnection(Context context) {
        NetworkInfo ni = activeNetwork(context);
        if (ni == null || !ni.isConnected()) return false;
        if (ni.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /** The user's data saver blocks background data for this app. */
    public static boolean isDataRestricted(Context context) {
        if (Build.VERSION.SDK_INT < 24) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered()
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
