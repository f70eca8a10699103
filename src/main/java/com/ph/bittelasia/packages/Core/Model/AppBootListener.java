package com.ph.bittelasia.packages.Core.Model;

import java.util.List;

/**
 * Callbacks raised while the app boots, scans Wi-Fi and checks network access; implementers
 * receive them in whatever order the caller fires them.
 */
public interface AppBootListener {
    void onWifiEnabled(String ConnectedWifi, int WifiLevel);
    void onWifiDevices(List wifiList);
    void onBootSuccessful(String device, String defaultGateway, boolean hasNetworkAccess, int message);

    void onNetworkConnected(String ConnectedWifi, boolean hasNetworkAccess, boolean isDefaultGateWay);


    void onNoPackageInstalled(String message);

    void onMonitorLog(String process, boolean isHalted);

    /**
     * Passes the parsed load setting, whose fields may be defaults when parsing failed.
     */
    void onPackageLoadSetting(AppPackageLoadSetting setting);

    void onBack();


}
