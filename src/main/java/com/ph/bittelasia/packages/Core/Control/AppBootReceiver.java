/*
 * Routes broadcasts by their action. The back, Wi-Fi-enabled, missing-package and load-success
 * actions have their extras unpacked and are passed to the AppBootListener given through
 * setBootListener. The Wi-Fi on, off and remove-devices actions act on WifiManager directly and
 * need no listener. Scan-result broadcasts become a list of AppNetworkConnectionDevices for the
 * listener, plus a text dump written through AppTextFileConnection to the external "Android"
 * folder. Connectivity changes start a Timer that polls AppReporting.isNetworkAvailable and
 * reports to the listener until internet is found or the cancelTimer flag is set.
 */
package com.ph.bittelasia.packages.Core.Control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ph.bittelasia.packages.Core.Model.AppBootListener;
import com.ph.bittelasia.packages.Core.Model.AppNetworkConnectionDevices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppBootReceiver extends BroadcastReceiver {

    /**
     * Custom action strings matched against intent.getAction() in onReceive, so a sender must use
     * exactly these values.
     */
    public static final String TAG_SUCCESSFUL = "android.intent.action.SUCCESSFULLY_LOADED";
    public static final String TAG_NO_PACKAGE = "android.intent.action.NO_PACKAGE";
    public static final String TAG_BACK = "android.intent.action.BACK_KEY";
    public static final String TAG_CONNECTIVITY = ConnectivityManager.CONNECTIVITY_ACTION;
    public static final String TAG_WIFI_SCAN = WifiManager.SCAN_RESULTS_AVAILABLE_ACTION;

    public static final String TAG_WIFI_ENABLED = "android.intent.action.WIFI_ENABLED";
    public static final String TAG_WIFI_ON = "android.intent.action.WIFI_ON";
    public static final String TAG_WIFI_OFF = "android.intent.action.WIFI_OFF";
    public static final String TAG_REMOVE_DEVICES = "android.intent.action.REMOVE_DEVICES";

    /**
     * Extra keys read from incoming intents in the load-success and Wi-Fi-enabled cases.
     */
    public static final String TAG_STATUS = "status";
    public static final String TAG_WIFI_ID = "wifi_id";
    public static final String TAG_HAS_INTERNET = "hasInternet";
    public static final String TAG_SIGNAL_STRENGTH = "signalStrength";

    /**
     * Security labels returned by getScanResultSecurity, which AppJoinWifiNetwork also matches as
     * substrings when it builds a configuration.
     */
    public static final String TAG_WPA2 = "WPA2";
    public static final String TAG_WPA = "WPA";
    public static final String TAG_WEP = "WEP";
    public static final String TAG_OPEN = "Open";
    public static final String TAG_WPA_EAP = "WPA-EAP";
    public static final String TAG_IEEE8021X = "IEEE8021X";

    /**
     * Name of the file under the external Android folder that each scan broadcast overwrites.
     */
    public static final String TAG_WIFI_FILENAME = "available_wifi_devices.txt";
    private static final String TAG = "bittel_receiver";

    private AppBootListener bootListener;
    /**
     * Checked on every polling tick, and once true any running or later internet check stops at
     * its next tick until the flag is set back to false.
     */
    private boolean cancelTimer;
    /**
     * Holds the most recent polling timer so a new connectivity event can cancel it; only timers
     * started by this same receiver instance are tracked.
     */
    private Timer internetTimer;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // A null action makes this string switch throw NullPointerException, which the outer
            // catch prints and otherwise ignores.
            switch (intent.getAction()) {
                case TAG_BACK:
                    if (getBootListener() != null) {
                        getBootListener().onBack();
                    }
                    break;
                case TAG_WIFI_ENABLED:
                    if (getBootListener() != null) {
                        // Appending "" turns a missing extra into the text "null" rather than a
                        // null reference, and a missing wifi_id becomes 0.
                        String status = intent.getStringExtra(TAG_STATUS) + "";
                        int wifiID = intent.getIntExtra(TAG_WIFI_ID, 0);
                        getBootListener().onWifiEnabled(status, wifiID);
                    }
                    break;
                case TAG_NO_PACKAGE:
                    if (getBootListener() != null) {
                        // Unlike the success case, this name is passed on as null when the extra
                        // is absent.
                        String packageName = intent.getStringExtra("package_to_monitor");
                        getBootListener().onNoPackageInstalled(packageName);
                    }
                    break;
                case TAG_SUCCESSFUL:
                    if (getBootListener() != null) {
                        boolean hasInternet = intent.getBooleanExtra(TAG_HAS_INTERNET, false);
                        int signalStrength = intent.getIntExtra(TAG_SIGNAL_STRENGTH, 0);
                        String status = intent.getStringExtra(TAG_STATUS) + "";
                        String packageName = intent.getStringExtra("package_to_monitor") + "";
                        getBootListener().onBootSuccessful(packageName, status, hasInternet, signalStrength);
                    }
                    break;
                case TAG_CONNECTIVITY:
                    if (getBootListener() != null) {
                        // Polling starts only when a listener exists, because every tick reports
                        // to it.
                        checkInternet(context);
                    }
                    break;

                case TAG_WIFI_ON:
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Checking the current state first avoids calling setWifiEnabled when Wi-Fi is
                    // already in the wanted state.
                    if (!wifi.isWifiEnabled()) {
                        wifi.setWifiEnabled(true);
                    }
                    break;

                case TAG_WIFI_OFF:
                    WifiManager wifiOff = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiOff.isWifiEnabled()) {
                        wifiOff.setWifiEnabled(false);
                    }
                    break;

                case TAG_REMOVE_DEVICES:
                    WifiManager removeDevices = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // getConfiguredNetworks may return null, so the loop is guarded, and each
                    // saved network is removed by its id.
                    List<WifiConfiguration> tempConfList = removeDevices.getConfiguredNetworks();
                    if (tempConfList != null) {
                        for (WifiConfiguration i : tempConfList) {
                            removeDevices.removeNetwork(i.networkId);
                        }
                    }
                    break;

                case TAG_WIFI_SCAN:
                    ArrayList<AppNetworkConnectionDevices> wireLessDevices = new ArrayList<>();
                    WifiManager wifiScan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> wifiResults = wifiScan.getScanResults();

                    String scanned = "";
                    // The header carries the time of the broadcast, so with no scan results the
                    // written file holds only this header.
                    StringBuilder wifi_devices = new StringBuilder("AVAILABLE WIFI @ " + new Date() + "\n");
                    for (ScanResult scanResult : wifiResults) {

                        AppNetworkConnectionDevices wd = new AppNetworkConnectionDevices();
                        wd.setBssid(scanResult.BSSID);
                        wd.setCapability(getScanResultSecurity(scanResult));
                        wd.setSsid(scanResult.SSID);
                        // Scan results carry no passphrase, so each device starts with an empty
                        // password.
                        wd.setPassword("");

                        if (!scanned.contains(scanResult.SSID)) {
                            scanned = scanResult.SSID;
                        }

                        // Each result adds a block of BSSID, SSID and security label, and an SSID
                        // seen from several access points gets one block per BSSID.
                        wifi_devices.append("\nBSSID (Wi-Fi MAC address): ").append(scanResult.BSSID).append("\nSSID: ").append(scanResult.SSID).append("\nSecurity: ").append(AppBootReceiver.getScanResultSecurity(scanResult)).append("\n");
                        wireLessDevices.add(wd);
                    }
                    if (getBootListener() != null ){
                        getBootListener().onWifiDevices(wireLessDevices);
                    }

                    // Passing true selects external storage, so the dump replaces the previous one
                    // at the external root's Android folder.
                    AppTextFileConnection.writeFromFileDir(context, AppBootReceiver.TAG_WIFI_FILENAME, wifi_devices.toString(), true);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AppBootListener getBootListener() {
        return bootListener;
    }

    private boolean isCancelTimer() {
        return cancelTimer;
    }

    public void setBootListener(AppBootListener bootListener) {
        this.bootListener = bootListener;
    }

    public void setCancelTimer(boolean cancelTimer) {
        this.cancelTimer = cancelTimer;
    }

    private void checkInternet(final Context context) {
        try {
            // A new connectivity change replaces the check that is still running.
            if (internetTimer != null)
                internetTimer.cancel();
            final Timer timer = new Timer();
            internetTimer = timer;
            // The first tick comes after one second and then every five seconds on the Timer's own
            // background thread, so listener callbacks arrive off the main thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = mgr.getActiveNetworkInfo();

                    if (isCancelTimer()) {
                        timer.cancel();
                        this.cancel();
                    } else {
                        // With an active network the tick asks AppReporting for real reachability:
                        // success reports true and stops polling, and failure reports false and
                        // retries five seconds later.
                        if (netInfo != null) {

                            boolean result = AppReporting.isNetworkAvailable(context, TAG);

                            if (result) {
                                getBootListener().onNetworkConnected(netInfo.getTypeName(), netInfo.isConnected(), true);
                                timer.cancel();
                                this.cancel();
                            } else {
                                getBootListener().onNetworkConnected(netInfo.getTypeName(), netInfo.isConnected(), false);
                            }
                        } else {
                            // No active network is reported with the fixed name "No Network", and
                            // polling continues.
                            getBootListener().onNetworkConnected("No Network", false, false);
                        }
                    }
                }
            }, 1000, 5000);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Checks the labels from last to first so the more specific names win. For
     * "[WPA2-PSK-CCMP][ESS]" the IEEE8021X and WPA-EAP checks fail and WPA2 matches before the
     * plain WPA it also contains. "[ESS]" matches nothing and yields Open.
     */
    private static String getScanResultSecurity(ScanResult scanResult) {
        String cap = scanResult.capabilities;
        String[] securityModes = {TAG_WEP, TAG_WPA, TAG_WPA2, TAG_WPA_EAP, TAG_IEEE8021X};
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }
        return TAG_OPEN;
    }

}
