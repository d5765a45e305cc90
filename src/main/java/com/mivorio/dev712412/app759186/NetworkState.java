package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Connectivity checks on the application context.
 */
public class NetworkState
{
    /**
     * True when the device has a connected network.
     */
    public static boolean isOnline()
    {
        Context context = MivorioApplication.getAppContext();
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifi()
    {
        Context context = MivorioApplication.getAppContext();
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when storage is mounted, read-write or read-only.
     */
    public static boolean isStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
