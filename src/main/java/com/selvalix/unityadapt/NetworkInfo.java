/*
 * Reads the Wi-Fi MAC address through the application context's Wi-Fi service, and returns an
 * empty string rather than failing when the service or its connection info is missing.
 */
package com.selvalix.unityadapt;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Device network details for Unity's scripts.
 */
public class NetworkInfo {
    /**
     * The MAC address that the Wi-Fi service reports, or "" when there is no Wi-Fi service.
     */
    public static String getDeviceMac(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? "" : info.getMacAddress();
    }
}
