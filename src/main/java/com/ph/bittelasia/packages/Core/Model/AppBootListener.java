/*
 * Callback contract through which a boot process reports network state, the boot outcome, package
 * and setting events, and log messages to its implementer.
 */
package com.ph.bittelasia.packages.Core.Model;

import java.util.List;

public interface AppBootListener {
    void onWifiEnabled(String ssid, int wifiId);
    void onWifiDevices(List wifiList);
    void onBootSuccessful(String packageName, String status, boolean hasInternet, int signalStrength);

    void onNetworkConnected(String type, boolean isConnected, boolean hasInternet);


    void onNoPackageInstalled(String packageName);

    void onMonitorLog(String msg, boolean isError);

    void onPackageLoadSetting(AppPackageLoadSetting setting);

    void onBack();


}
