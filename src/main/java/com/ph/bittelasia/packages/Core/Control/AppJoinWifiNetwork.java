/*
 * Joins one Wi-Fi network on a background thread. The with… builder calls set the SSID, security
 * label, password and package name, and execute() then runs doInBackground. That method builds a
 * WifiConfiguration from those values, adds it, and finds the new id among the configured
 * networks. It then drives disconnect, enable, reconnect and a scan, and appends a timestamped
 * connection record through AppReporting.appendLog. Nothing is reported back to the caller,
 * because onPostExecute only calls the base implementation.
 */
package com.ph.bittelasia.packages.Core.Control;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppJoinWifiNetwork extends AsyncTask<Void, Void, Void> {

    private String networkSSID, capability, password;
    private Context context;
    private WifiManager wifiManager;
    private boolean scan;
    private String packageName;


    private static final String TAG_NAME = AppJoinWifiNetwork.class.getSimpleName();
    private static final String TAG = "bittel_asynctask";

    /**
     * Stores the context, from which doInBackground takes the application context to reach the
     * Wi-Fi service.
     */
    public AppJoinWifiNetwork(Context context) {
        this.context = context;
    }

    public AppJoinWifiNetwork withSSID(String SSID) {
        this.networkSSID = SSID;
        return this;
    }

    public AppJoinWifiNetwork withCapability(String capability) {
        this.capability = capability;
        return this;
    }

    public AppJoinWifiNetwork withPassword(String password) {
        this.password = password;
        return this;
    }

    public AppJoinWifiNetwork withPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiConfiguration conf = new WifiConfiguration();
        // The framework expects a text SSID wrapped in double quotes, so MyNet is stored as
        // "MyNet" with the quotes included, and the WEP key and pre-shared key below are quoted
        // the same way as text passwords.
        conf.SSID = "\"" + this.networkSSID + "\"";

        // capability must be set before execute, since contains is called on it directly. Branches
        // are tried in the order WEP, WPA, Open, and because matching is by substring the labels
        // WPA2 and WPA-EAP also take the pre-shared-key branch. A label matching none leaves the
        // security fields at their defaults.
        if (capability.contains(AppBootReceiver.TAG_WEP)) {
            conf.wepKeys[0] = "\"" + password + "\"";
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (capability.contains(AppBootReceiver.TAG_WPA)) {
            conf.preSharedKey = "\"" + password + "\"";
        } else if (capability.contains(AppBootReceiver.TAG_OPEN)) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // addNetwork returns -1 when the framework rejects the configuration, and since no
        // configured network has that id, the loop below does nothing and only the log is written.
        int networkId = wifiManager.addNetwork(conf);

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration i : list) {
                if (i.networkId == networkId) {

                    if (wifiManager != null) {
                        boolean isDisconnected = wifiManager.disconnect();
                        Log.v(TAG, "@doInBackground -> isDisconnected : " + isDisconnected);
                    }

                    if (wifiManager != null) {
                        // Passing true disables the other saved networks so the device attempts
                        // only this one.
                        boolean isEnabled = wifiManager.enableNetwork(i.networkId, true);
                        Log.v(TAG, "@doInBackground -> isEnabled : " + isEnabled);
                    }

                    if (wifiManager != null) {
                        boolean isReconnected = wifiManager.reconnect();
                        Log.v(TAG, "@doInBackground -> isReconnected : " + isReconnected);
                    }

                    if (wifiManager != null) {
                        boolean isScan = wifiManager.startScan();
                        Log.v(TAG, "@doInBackground -> isScan : " + isScan);
                    }

                    // Only the first entry with the new id is acted on.
                    break;
                }
            }
        }

        if (wifiManager != null) {
            // The connection details are read right after reconnect returns, so the recorded BSSID
            // and supplicant state show whatever the link has reached at that moment.
            String log = "\n\nCONNECTION LOG RESULT of " + new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss a zzz", Locale.getDefault()).format(new Date());
            log = log + "\n\nPACKAGE: " + packageName + "\n";
            log = log + "BSSID: " + wifiManager.getConnectionInfo().getBSSID() + "\n";
            log = log + "SSID: " + this.networkSSID + "\n";
            log = log + "SECURITY: " + this.capability + "\n";
            log = log + "STATE: " + wifiManager.getConnectionInfo().getSupplicantState() + "\n\n";

            // The switch only echoes the supplicant state to logcat and does not change what is
            // appended to the log.
            switch (wifiManager.getConnectionInfo().getSupplicantState()) {
                case ASSOCIATED:
                    Log.e(TAG, "@doInBackground -> wifi state: associated");
                    break;
                case ASSOCIATING:
                    Log.i(TAG, "@doInBackground -> wifi state: associating");
                    break;
                case AUTHENTICATING:
                    Log.e(TAG, "@doInBackground -> wifi state: authenticating");
                    break;
                case COMPLETED:
                    Log.e(TAG, "@doInBackground ->wifi state: completed");
                    break;
                case DISCONNECTED:
                    Log.e(TAG, "@doInBackground -> wifi state: disconnected");
                    break;
                case DORMANT:
                    Log.e(TAG, "@doInBackground -> wifi state: dormant");
                    break;
                case FOUR_WAY_HANDSHAKE:
                    Log.e(TAG, "@doInBackground -> wifi state: four way handshake");
                    break;
                case GROUP_HANDSHAKE:
                    Log.e(TAG, "@doInBackground -> wifi state: group handshake");
                    break;
                case INACTIVE:
                    Log.e(TAG, "@doInBackground -> wifi state: inactive");
                    break;
                case INTERFACE_DISABLED:
                    Log.e(TAG, "@doInBackground ->wifi state: interface disabled");
                    break;
                case INVALID:
                    Log.e(TAG, "@doInBackground -> wifi state: invalid");
                    break;
                case SCANNING:
                    Log.e(TAG, "@doInBackground -> wifi state: scanning");
                    break;
                case UNINITIALIZED:
                    Log.e(TAG, "@doInBackground -> wifi state: uninitialized");
                    break;
                default:
                    break;
            }
            AppReporting.appendLog(context, log);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    public boolean isScan() {
        return scan;
    }
}
