/*
 * Switches Wi-Fi on or off on request and, when switching on, clears the saved networks and waits
 * for the radio. An intent with turn_on true enables Wi-Fi if needed, removes configured networks
 * that have an SSID, waits up to about 15 seconds for the enabled state, then broadcasts
 * WIFI_ENABLED. With turn_on false or missing, it disables Wi-Fi and waits up to about 15 seconds.
 * reportLog sends every step to logcat and to AppReporting.appendLog.
 */
package com.ph.bittelasia.packages.Core.Service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ph.bittelasia.packages.Core.Control.AppReporting;

import java.util.Date;
import java.util.List;

public class AppWifiIntentService extends IntentService {
    private static final String TAG = "bittel_wifi";
    private static final String TAG_NAME = AppWifiIntentService.class.getSimpleName();
    /**
     * When this extra is absent, getBooleanExtra gives false and the intent takes the switch-off
     * path.
     */
    public static final String TAG_TURN_ON = "turn_on";

    public AppWifiIntentService() {
        super("AppWifiIntentService");
    }

    @Override
    protected void onHandleIntent(Intent mIntent) {
        reportLog(":@onHandleIntent -> WiFi initialization....");

        final boolean isTurnOn = mIntent.getBooleanExtra(TAG_TURN_ON, false);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (isTurnOn) {
            if (!wifiManager.isWifiEnabled()) {
                reportLog(":@onHandleIntent -> wifi is not enabled...");

                // If the platform refuses the request, nothing else happens and no WIFI_ENABLED
                // broadcast is sent.
                if (wifiManager.setWifiEnabled(true)) {
                    reportLog(":@onHandleIntent -> Enabling wi-fi...");

                    // This checks at once. When Wi-Fi is already on, networks are cleared and
                    // Wi-Fi is switched off and on; otherwise only a message is logged, and
                    // clearing waits for the block after the loop.
                    if (wifiManager.isWifiEnabled()) {
                        try {
                            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                            if (list != null) {
                                for (WifiConfiguration i : list) {
                                    // Entries with a null SSID are left in place.
                                    if (i.SSID != null)
                                        wifiManager.removeNetwork(i.networkId);
                                }
                                reportLog(":@onHandleIntent -> all networks remove");
                            }

                            wifiManager.setWifiEnabled(false);
                            // Switching off and straight back on leaves the wait loop below to
                            // poll until isWifiEnabled is true again.
                            wifiManager.setWifiEnabled(true);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    } else reportLog(":@onHandleIntent -> Wi-fi could not be enabled!");

                    // The body runs at least once, so even with Wi-Fi on there is one 1 s sleep.
                    // Otherwise it polls until enabled or until i reaches 15; for example, enabled
                    // at the third condition check ends with i = 3 after about 3 s.
                    int i = 0;
                    do {
                        if (!wifiManager.isWifiEnabled())
                            reportLog(":@onHandleIntent -> Still waiting for wi-fi to enable...");
                        else
                            reportLog(":@onHandleIntent -> Wi-fi enabled");

                        // i is 14 on the fifteenth and last pass, so this message appears at most
                        // once, just before the loop gives up.
                        if (i >= 14 && !wifiManager.isWifiEnabled()) reportLog(":@onHandleIntent -> Took too long to enable wi-fi, quitting");

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {}
                        i++;
                    } while (!wifiManager.isWifiEnabled() && i < 15);

                    // Networks are cleared again after the wait, covering the case where Wi-Fi was
                    // not yet on at the first check.
                    if (wifiManager.isWifiEnabled()) {
                        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                        if (list != null) {
                            for (WifiConfiguration configuration : list) {
                                if (configuration.SSID != null)
                                    wifiManager.removeNetwork(configuration.networkId);
                            }
                            reportLog(":@onHandleIntent -> all networks remove");
                        }

                        reportLog(":@onHandleIntent -> Wi-fi enabled");
                    }

                    // Sent whether or not Wi-Fi came on within the wait.
                    sendBroadcast(new Intent("android.intent.action.WIFI_ENABLED"));
                }
            }
            else {
                reportLog(":@onHandleIntent -> wifi is enabled");
                // When Wi-Fi is already on, the broadcast goes out at once and the saved networks
                // are kept.
                sendBroadcast(new Intent("android.intent.action.WIFI_ENABLED"));
            }
        }
        else if (wifiManager.isWifiEnabled()) {
            if (wifiManager.setWifiEnabled(false)){
                // This checks every 5 s, up to 3 checks (about 15 s, as long as the enable wait),
                // until Wi-Fi reports disabled, so later intents are still handled.
                int i = 0;
                do{
                    reportLog(":@onHandleIntent -> Still waiting for wi-fi to disable...");
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ignored) {}
                    i++;
                }while (wifiManager.isWifiEnabled() && i < 3);

                if (!wifiManager.isWifiEnabled())
                    reportLog(":@onHandleIntent -> Wi-fi  successfully disabled");
            }
        }
    }

    /**
     * Writes the message to logcat as given, and to AppReporting.appendLog with a date, package
     * and class prefix. Any exception is ignored, so logging never stops the intent handling.
     */
    private void reportLog(String message) {
        try {
            Log.i(TAG, message);

            message = new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME + message;
            AppReporting.appendLog(this,message);
        }
        catch (Exception ignore){}
    }

}
