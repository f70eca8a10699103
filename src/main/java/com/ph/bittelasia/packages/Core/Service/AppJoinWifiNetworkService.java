/*
 * Joins a Wi-Fi network named in an intent, then reports how the connection went. Each intent
 * removes every saved network and adds one configuration for the given SSID, built from the
 * capability text (WEP, WPA or open). It then enables that network alone with disconnect, enable
 * and reconnect. Next it polls the supplicant state once a second for five seconds, logging each
 * state through AppReporting and deleting the configuration if the handshake stalls. Last it
 * broadcasts WIFI_ENABLED with the enabled network id and the SSID the device ended up on;
 * IntentService runs all this on one worker thread, one intent at a time, so the sleeps do not
 * block the main thread.
 */
package com.ph.bittelasia.packages.Core.Service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ph.bittelasia.packages.Core.Control.AppReporting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Started with the SSID, capability, password and package name extras; all work happens in
 * onHandleIntent.
 */
@SuppressLint("Registered")
public class AppJoinWifiNetworkService extends IntentService {
    private static final String TAG = "bittel_join_wifi_network";
    private static final String TAG_NAME = AppJoinWifiNetworkService.class.getSimpleName();
    public static final String TAG_SSID = "network_ssid";
    public static final String TAG_CAPABILITY = "capability";
    public static final String TAG_PASSWORD = "password";
    public static final String TAG_PACKAGE_NAME = "package_name";
    /**
     * Matches the SSID text that WifiInfo reports when no network is known.
     */
    public static final String TAG_UNKNOWN = "<unknown ssid>";
    /**
     * Id of the network last enabled, sent as "wifi_id". As an instance field it keeps its value,
     * 0 at first, when an intent finds no matching entry.
     */
    private int WIFI_ID = 0;

    public AppJoinWifiNetworkService() {
        super("AppJoinWifiNetworkService");
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onHandleIntent(Intent mIntent) {
        try {
            // Missing extras come back null and are not checked here.
            String networkSSID = mIntent.getStringExtra(TAG_SSID);
            String capability = mIntent.getStringExtra(TAG_CAPABILITY);
            String password = mIntent.getStringExtra(TAG_PASSWORD);
            // The package name is only written into the result log.
            String packageName = mIntent.getStringExtra(TAG_PACKAGE_NAME);

            // The prefix holds the time when handling began and is reused in the log lines that
            // follow.
            String LOG = new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> ";
            AppReporting.appendLog(this,LOG+"starting...");

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            /**
             * remove all the network
             */
            List<WifiConfiguration> list0 = wifiManager.getConfiguredNetworks();
            if (list0 != null) {
                for (WifiConfiguration i : list0) {
                    // Every configured network is removed, not only ones with the same SSID, so
                    // earlier entries cannot be picked instead of the new one.
                    wifiManager.removeNetwork(i.networkId);
                }
                AppReporting.appendLog(this,LOG+"removed all wifi devices..");
            }

            /**
             * insert new network
             */
            WifiConfiguration conf = new WifiConfiguration();

            //Please note the specific formatting to the SSID (escaped quotes)
            conf.SSID = "\"" + networkSSID + "\"";


            AppReporting.appendLog(this,LOG+"configure "+networkSSID);

            // WEP is tested first, then WPA, then Open. So a text like "[WPA2-PSK-CCMP][ESS]"
            // takes the WPA branch, and a text matching none leaves the configuration with no
            // security fields set.
            if (capability.contains("WEP")) {
                // The key goes in slot 0, wrapped in quotes, which is the form WifiConfiguration
                // expects for an ASCII key.
                conf.wepKeys[0] = "\"" + password + "\"";
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                AppReporting.appendLog(this,LOG+"configured as "+"WEP");

            } else if (capability.contains("WPA")) {
                // The quotes mark the pre-shared key as a passphrase rather than a hex key.
                conf.preSharedKey = "\"" + password + "\"";

                AppReporting.appendLog(this,LOG+"configured as "+"WPA");

            } else if (capability.contains("Open")){
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                AppReporting.appendLog(this,LOG+"configured as "+"Open");

            }

            // The new entry is found again below by the returned id, not by an older entry's SSID.
            int networkId = wifiManager.addNetwork(conf);

            /**
             * Establish connection between the phone and the device.
             */
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration i : list) {
                    // Lists every configured network for debugging; a pre-shared key is shown only
                    // as "****", or as null when absent.
                    Log.v(TAG,new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+" list : SSID: "+i.SSID+"; PASSWORD: "+(i.preSharedKey != null ? "****" : null));
                }

                for (WifiConfiguration i : list) {
                    if(i.networkId == networkId) {
                        Log.v(TAG,"\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+"WifiConfiguration SSID "+i.SSID);

                        // Disconnecting first, then enabling with disableOthers set to true,
                        // leaves this network as the only enabled one before reconnect starts the
                        // association. The boolean result of each call goes into the log.
                        boolean isDisconnected = wifiManager.disconnect();
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+"isDisconnected : " + isDisconnected;

                        boolean isEnabled = wifiManager.enableNetwork(i.networkId, true);
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+"isEnabled : " + isEnabled;

                        boolean isReconnected = wifiManager.reconnect();
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "isReconnected : " + isReconnected;

                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "reconnecting....";

                        Log.v(TAG, LOG);
                        AppReporting.appendLog(this, LOG);

                        // Recorded so the final broadcast can name the network that was enabled.
                        WIFI_ID = i.networkId;

                        break;
                    }
                }
            }

            int counter = 0;
            // LOG restarts as a result report, headed by the current time in the default locale,
            // formatted as yyyy-MM-dd 'at' hh:mm:ss a zzz (a 12-hour clock with AM/PM and zone).
            LOG = "\nCONNECTION LOG RESULT of "+new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss a zzz", Locale.getDefault()).format(new Date());
            LOG = LOG +"\n\nPACKAGE: "+packageName+"\n";
            LOG = LOG +"BSSID: "+wifiManager.getConnectionInfo().getBSSID()+"\n";
            LOG = LOG +"SSID: "+wifiManager.getConnectionInfo().getSSID()+"\n";
            LOG = LOG +"SECURITY: "+capability+"\n";
            // The address is the raw int from WifiInfo, not a dotted string.
            LOG = LOG +"IPADDRESS: "+wifiManager.getConnectionInfo().getIpAddress()+"\n";
            LOG = LOG +"STATE: "+wifiManager.getConnectionInfo().getSupplicantState()+"\n\n";
            // Starting empty makes the first poll always count as a state change.
            String lastState = "";
            // Exactly five polls one second apart, about five seconds in all, with no early exit
            // even once COMPLETED is reached.
            while (counter < 5) {
                // The state text is kept for the handshake check; the switch below reads the
                // connection info again.
                String state = wifiManager.getConnectionInfo().getSupplicantState()+"";
                // States without a case, such as AUTHENTICATING, add nothing to LOG on that poll.
                switch(wifiManager.getConnectionInfo().getSupplicantState()) {

                    // Each case appends one line to LOG and passes the whole growing text to
                    // appendLog, so earlier lines are sent again on later polls.
                    case ASSOCIATED:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.i(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    case ASSOCIATING:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.i(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    case COMPLETED:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.i(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    // Staying in the four-way handshake over two polls in a row is taken as a wrong
                    // pre-shared key. The configuration is removed so it is not retried, and polling
                    // continues.
                    case FOUR_WAY_HANDSHAKE:
                        // On the first FOUR_WAY_HANDSHAKE poll after a different state, the state
                        // is only logged. For example, the sequence ASSOCIATING,
                        // FOUR_WAY_HANDSHAKE, FOUR_WAY_HANDSHAKE removes the network on the third
                        // poll.
                        if (!state.equals(lastState)) {
                            LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                            Log.i(TAG,LOG);

                            AppReporting.appendLog(this,LOG);
                            break;
                        }
                        List<WifiConfiguration> list2 = wifiManager.getConfiguredNetworks();
                        if (list2 != null) {
                            for (WifiConfiguration i : list2) {
                                // Matching uses the quoted SSID, the same form written to
                                // conf.SSID, so the configuration added above is found by name
                                // here.
                                if(i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
                                    wifiManager.removeNetwork(i.networkId);
                                    AppReporting.appendLog(this,LOG+"removing network id: "+i.networkId+"..");
                                }
                            }
                        }


                        // The message goes only into the logs.
                        String message = "Pre-shared key for "+networkSSID+" may be incorrect."+
                                "Please update the contents of /sdcard/Bittel/" +
                                "connection_devices.txt";
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        LOG = LOG + "\n\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ message;
                        Log.e(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    case SCANNING:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.i(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    // DISCONNECTED, INACTIVE, INTERFACE_DISABLED, INVALID and UNINITIALIZED log at
                    // error level, as does the handshake removal; the other states log at info
                    // level.
                    case DISCONNECTED:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.e(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    case DORMANT:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.i(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    case INACTIVE:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.e(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    case INTERFACE_DISABLED:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.e(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                    case INVALID:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.e(TAG, LOG);

                        AppReporting.appendLog(this, LOG);
                        break;
                    case GROUP_HANDSHAKE:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.i(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;

                    case UNINITIALIZED:
                        LOG = LOG + "\n"+new Date()+"/"+getPackageName()+"/I/"+ TAG_NAME +":@onHandleIntent -> "+ "wifi state: "+ state;
                        Log.e(TAG,LOG);

                        AppReporting.appendLog(this,LOG);
                        break;
                }
                lastState = state;
                try {
                    // An interrupt is swallowed and the poll still counts, so the loop always
                    // makes five passes.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                counter++;
            }
            // Reports the state after the last poll, with the "/E/" level marker.
            LOG = "\n"+new Date()+"/"+getPackageName()+"/E/"+ TAG_NAME +":@onHandleIntent ->"+ "final wifi state.... "+ wifiManager.getConnectionInfo().getSupplicantState();

            Log.i(TAG,LOG);
            AppReporting.appendLog(this,LOG);

            Intent intentTemp = new Intent("android.intent.action.WIFI_ENABLED");
            intentTemp.putExtra("wifi_id",WIFI_ID);
            // This broadcast is sent whether or not the connection succeeded. The SSID the
            // connection ended on goes as "status", so the receiver abandons loading on TAG_UNKNOWN.
            intentTemp.putExtra("status",wifiManager.getConnectionInfo().getSSID());
            // AppWifiIntentService sends the same action with no extras, so receivers of
            // WIFI_ENABLED may get either form.
            sendBroadcast(intentTemp);
        }
        catch (Exception e){
            // Any exception ends handling here with a bug report and no broadcast; a null
            // capability is one such case, failing at the contains call.
            AppReporting.bugReport(this,e,TAG,"@onHandleIntent");
        }
    }
}
