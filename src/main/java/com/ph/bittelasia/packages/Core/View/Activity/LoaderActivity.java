/*
 * Abstract activity that waits for Wi-Fi and network conditions, then launches the package named
 * in load_setting.txt. On its first start it registers an AppBootReceiver on the application
 * context and has AppWifiIntentService switch Wi-Fi off and then on. The receiver's callbacks move
 * it through stages: onWifiEnabled starts AppBootService for the configured package, onWifiDevices
 * checks scan results against the device list, onNetworkConnected counts failed connection
 * reports, and onBootSuccessful launches the package on a "close" status. Shared boolean flags
 * keep each stage to one run. The common exit cancels the receiver timer, stops AppBootService and
 * finishes the activity.
 */
package com.ph.bittelasia.packages.Core.View.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;

import com.ph.bittelasia.packages.Core.Control.AppBootReceiver;
import com.ph.bittelasia.packages.Core.Control.AppReporting;
import com.ph.bittelasia.packages.Core.Control.AppTextFileConnection;
import com.ph.bittelasia.packages.Core.Model.AppNetworkConnectionDevices;
import com.ph.bittelasia.packages.Core.Model.AppPackageLoadSetting;
import com.ph.bittelasia.packages.Core.Service.AppBootService;
import com.ph.bittelasia.packages.Core.Service.AppWifiIntentService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class LoaderActivity extends BittelAsiaActivity {
    private static final String TAG_NAME = LoaderActivity.class.getSimpleName();
    private static final String TAG = "bittel_load";
    /**
     * Request code for the overlay-permission settings screen opened in onCreate; onActivityResult
     * only handles code 100, so the result of that screen is not acted on.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    private AppBootReceiver appBootReceiver;
    private boolean isLaunched = false;
    private String packageName;
    /**
     * Once-only flags for the loading stages. isRestarted is never cleared, so after one restart
     * every later onStart and onResume finishes the activity. isServiceLoaded guards the
     * AppBootService start, isScanned the device-list check, and isOpen tracks the last boot
     * status.
     */
    private boolean isRestarted = false, isScanned = false, isServiceLoaded = false, isOpen = false;
    /**
     * Counts consecutive failed network reports in onNetworkConnected and is reset on success;
     * onWifiDevices forces it to 100 before finishing.
     */
    private int counter = 0;



    @Override
    protected void onRestart() {
        super.onRestart();
        // Android calls onRestart just before onStart when a stopped activity comes back, so the
        // flag is already set when onStart checks it.
        this.isRestarted = true;
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // A later onStart always follows onRestart, so the registration branch runs only once
            // per activity instance; a restarted instance tears down and closes instead.
            if(this.isRestarted){
                if(appBootReceiver!=null)
                    appBootReceiver.setCancelTimer(true);
                stopService(AppBootService.class);
                finish();
            }else{
                appBootReceiver = new AppBootReceiver();
                appBootReceiver.setBootListener(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.BACK_KEY");
                filter.addAction("android.intent.action.WIFI_ENABLED");
                filter.addAction("android.intent.action.NO_PACKAGE");
                filter.addAction("android.intent.action.SUCCESSFULLY_LOADED");
                filter.addAction("android.net.wifi.SCAN_RESULTS");
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // Registered on the application context rather than the activity, so onDestroy
                // must unregister it from that same context.
                this.getApplicationContext().registerReceiver(appBootReceiver,filter);
                reportLog(":@onStart -> AppBootReceiver registered");

                // Wi-Fi is first turned off and then on through two separate service starts, in
                // that order, so the enable event that reaches onWifiEnabled comes from a fresh
                // connection.
                Intent intentStop = new Intent();
                intentStop.setClass(this, AppWifiIntentService.class);
                intentStop.putExtra("turn_on", false);
                startService(intentStop);
                reportLog(":@onStart -> AppWifiIntentService stopped");

                Intent intentStart = new Intent();
                intentStart.setClass(this, AppWifiIntentService.class);
                intentStart.putExtra("turn_on", true);
                startService(intentStart);
                reportLog(":@onStart -> AppWifiIntentService started");
            }
            verifyStoragePermissions(this);
        }catch (Exception e){
            e.printStackTrace();
            AppReporting.bugReport(this,e,TAG,"@onStart");
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The overlay permission only exists from Android M; if it is missing, the system
                // settings page for this package is opened and loading continues without waiting
                // for the answer.
                if (!Settings.canDrawOverlays(this)) {
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(i, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                }
            }
        }catch (Exception e){
            AppReporting.bugReport(this,e,TAG,"@onResume");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        try{
            // Same teardown as the restarted branch in onStart; the receiver is used here without
            // a null check, and any exception goes to bugReport.
            if(this.isRestarted){
                appBootReceiver.setCancelTimer(true);
                finish();
            }else{
                // The load settings are read again on every resume, so changes to the file on
                // external storage are seen without restarting the app.
                Object object = getItem(AppTextFileConnection.file.EXTERNAL,"load_setting.txt",AppPackageLoadSetting.class);
                if(object!=null){
                    if(object instanceof AppPackageLoadSetting){
                        AppPackageLoadSetting packageLoadSetting = (AppPackageLoadSetting)object;
                        onPackageLoadSetting(packageLoadSetting);
                    }
                }else{
                    String msg = TAG_NAME+":@onResume -> object is null";
                    String _msg = "\n\n"+"Program Log @ "+new Date()+"\n\n"+msg;
                    // When the file gives nothing, the message reaches the log twice: once through
                    // onMonitorLog with its date and package prefix, and once directly with the
                    // Program Log header.
                    onMonitorLog(TAG_NAME+":@onResume -> "+msg,true);
                    AppReporting.appendLog(this,_msg);
                }
            }
        }catch (Exception e){
            AppReporting.bugReport(this,e,TAG,"@onResume");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 100 is the number onBootSuccessful passes to launchPackage. Returning here marks the
            // package as launched so that a later "close" status cannot launch it again.
            case 100:
                this.isLaunched = true;
                isLaunched(true);
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"@onDestroy");
        try {
            // The receiver is only non-null if the first-start branch of onStart ran. Exceptions
            // here, for example from unregistering twice, are ignored so that destruction
            // completes.
            if(this.appBootReceiver!= null) {
                stopService(AppBootService.class);
                this.appBootReceiver.setCancelTimer(true);
                // registered on the application context, so unregister there too
                getApplicationContext().unregisterReceiver(appBootReceiver);
            }
        }catch (Exception e){}
    }


    @Override
    public void onBack() {
        try {
            if(this.appBootReceiver!= null)
                this.appBootReceiver.setCancelTimer(true);
            stopService(AppBootService.class);
            // Goes to the home screen without finishing this activity; only the boot timer and
            // AppBootService are stopped.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }catch (Exception e){
            AppReporting.bugReport(this,e,TAG,"@onBack");
        }
    }


    @Override
    @SuppressLint("StaticFieldLeak")
    public void onWifiEnabled(String ssid, int wifiId) {
        try {
            // An unknown SSID means Wi-Fi came up without joining a network, so loading is
            // abandoned. A null ssid throws here and is reported through bugReport.
            if(ssid.contains("<unknown ssid>")) {
                if(this.appBootReceiver != null)
                    this.appBootReceiver.setCancelTimer(true);
                stopService(AppBootService.class);
                finish();
            } else {
                Object object = getItem(AppTextFileConnection.file.EXTERNAL,"load_setting.txt",AppPackageLoadSetting.class);
                if(object!=null){
                    if(object instanceof AppPackageLoadSetting){
                        AppPackageLoadSetting packageLoadSetting = (AppPackageLoadSetting)object;
                        // Wi-Fi enable events can repeat, so the flag makes sure AppBootService is
                        // started only once, with the package it should monitor.
                        if(!isServiceLoaded){
                            Intent intent  = new Intent(this,AppBootService.class);
                            intent.putExtra("package_to_monitor",packageLoadSetting.getPackage_name());
                            startService(intent);
                            isServiceLoaded = true;
                        }
                    }
                }else{
                    String msg = TAG_NAME+":@onWifiEnabled -> object is null";
                    String _msg = "\n\n"+"Program Log @ "+new Date()+"\n\n"+msg;
                    onMonitorLog(TAG_NAME+":@onResume -> "+msg,true);
                    AppReporting.appendLog(this,_msg);
                }
            }
        }catch (Exception e){
            AppReporting.bugReport(this,e,TAG,"@onWifiEnabled");
        }
    }


    @Override
    public final void onWifiDevices(List wifiScans) {
        super.onWifiDevices(wifiScans);
        try {
            Object object = getItem(AppTextFileConnection.file.EXTERNAL,"load_setting.txt",AppPackageLoadSetting.class);
            // A missing settings file or null scan list is skipped quietly; the check waits for
            // the next scan.
            if (object instanceof AppPackageLoadSetting && wifiScans != null) {
                AppPackageLoadSetting packageLoadSetting = (AppPackageLoadSetting) object;
                this.packageName = packageLoadSetting.getPackage_name();
                // No check is made while the boot status is "open" or after a successful check.
                // When AppBootService is not running, the method only logs, so the check is
                // retried on a later scan.
                if (!isOpen) {
                    if (!this.isScanned) {
                        if(isMyServiceRunning(AppBootService.class)){
                            // The local isScanned hides the field of the same name; only the
                            // field, set in the else branch, stops later scans from checking
                            // again.
                            boolean isScanned = isConnected(wifiScans, getDeviceListFromFile(), packageLoadSetting);
                            Log.i(TAG, TAG_NAME + ":@onWifiDevices -> isScanned: " + isScanned);
                            if(!isScanned){
                                // A failed match forces the counter to 100 and reports it through
                                // getCounter before finishing, so the counter shows the abort.
                                counter = 100;
                                getCounter(counter);
                                onMonitorLog(TAG_NAME+":@onWifiDevices -> Please update the elements of network_device_id: "+packageLoadSetting.getDeviceID()+" in sdcard/Bittel/connection_devices.txt", true);
                                finish();
                            }else
                                this.isScanned = true;
                        }else{
                            onMonitorLog(TAG_NAME+":@onWifiDevices -> AppBootService is not yet runnning...",true);
                        }
                    }
                }
            }
        }catch (Exception e){
            AppReporting.bugReport(this,e,TAG,"@onWifiDevices");
        }
    }


    @Override
    public final void onBootSuccessful(String packageName, String status, boolean isNetworkConnected, int signalStrength) {
        try{
            // A null status makes the switch on a String throw, which bugReport then catches;
            // statuses other than "open" and "close" only reach the SSID log below.
            switch (status){
                case "open":
                    isOpen = true;
                    break;
                case "close":
                    isOpen = false;
                    // The package is launched at most once. When the network is down on a "close"
                    // status, nothing is marked, so a later "close" callback can still launch it.
                    if (!isLaunched) {
                        if(isNetworkConnected){
                            this.isLaunched = true;
                            isLaunched(this.isLaunched);
                            launchPackage(packageName, 100, 1000L, isNetworkConnected);
                        }
                    }
                    break;
            }
            // Diagnostic SSID logging only; its own catch stops a failure here from being reported
            // as a boot error.
            try {
                Object object = getItem(AppTextFileConnection.file.EXTERNAL, "load_setting.txt", AppPackageLoadSetting.class);
                if (object instanceof AppPackageLoadSetting) {
                    List<AppNetworkConnectionDevices> networkConnectionDevicesList = getDeviceListFromFile();
                    for (AppNetworkConnectionDevices networkConnectionDevice : networkConnectionDevicesList) {
                        if (networkConnectionDevice.getDeviceID() == ((AppPackageLoadSetting) object).getDeviceID())
                            Log.i(TAG, "current SSID: " + getCurrentSsid(this) + "; " + "ssid to connect: " + networkConnectionDevice.getSsid());
                    }
                }
            }catch (Exception e){}
        }catch (Exception e){
            AppReporting.bugReport(this,e,TAG,"@onNetworkConnected");
        }
    }


    @Override
    public final void onNetworkConnected(String type, boolean isConnected, boolean hasInternet) {
        super.onNetworkConnected(type, isConnected, hasInternet);
        try {
            Object object = getItem(AppTextFileConnection.file.EXTERNAL, "load_setting.txt", AppPackageLoadSetting.class);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Every report without a connection or without internet adds one to the counter, and a
            // good report resets it to 0, so only consecutive failures add up. Each failure has
            // AppWifiIntentService turn Wi-Fi on again.
            if (!isConnected || !hasInternet){
                if(wifiManager != null){
                    Intent intent = new Intent();
                    intent.setClass(this, AppWifiIntentService.class);
                    intent.putExtra("turn_on", true);
                    startService(intent);
                }
                this.counter++;
                onMonitorLog(TAG_NAME+":@onNetworkConnected -> "+type+" is not connected", true);
            }else
                this.counter = 0;
            if(object!=null && object instanceof AppPackageLoadSetting){
                AppPackageLoadSetting packageLoadSetting = (AppPackageLoadSetting)object;
                // The limit is the configured no-internet value divided by 5. For example, with 30
                // the limit is 6, so six failed reports in a row log the connection state and end
                // loading.
                if(this.counter >= (packageLoadSetting.getNoInternet()/5)){
                    try {
                        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if(wifiManager != null){
                            String res = "\n\nCONNECTION LOG RESULT of "+ new SimpleDateFormat("yyyy-MM-dd 'at' hh:mm:ss a zzz", Locale.getDefault()).format(new Date());
                            res += "\n\nPACKAGE: "+this.packageName+"\n";
                            res += "BSSID: "+wifiManager.getConnectionInfo().getBSSID()+"\n";
                            res += "SSID: "+wifiManager.getConnectionInfo().getSSID()+"\n";
                            res += "STATE: "+wifiManager.getConnectionInfo().getSupplicantState()+"\n\n";
                            res += "HAS INTERNET: NO INTERNET\n\n";
                            onMonitorLog(TAG_NAME+":@onNetworkConnected -> "+res, true);
                        }
                        // Same teardown as elsewhere: cancel the timer, stop AppBootService and
                        // finish, all in this order.
                        appBootReceiver.setCancelTimer(true);
                        stopService(AppBootService.class);
                        finish();
                    }catch (Exception e){
                        AppReporting.bugReport(this,e,TAG,"@onNetworkConnected");
                    }
                }
            }
            // The current count is reported on every call, whether it went up, was reset or led to
            // finishing.
            getCounter(this.counter);
        }catch (Exception e){
            AppReporting.bugReport(this,e,TAG,"@onNetworkConnected");
        }
    }


    @Override
    public void onMonitorLog(String msg, boolean isError) {
        try {
            // Errors go to the error log and informational messages to the info log. Both are
            // prefixed with the date, the app package and E or I, then appended to the log file
            // through AppReporting.
            if(isError){
                Log.e(TAG,msg);
                msg = new Date()+"/"+getPackageName()+"/E/"+msg;

            }
            else{
                Log.i(TAG,msg);
                msg = new Date()+"/"+getPackageName()+"/I/"+msg;
            }
            AppReporting.appendLog(this,msg);
        }catch (Exception e){
            AppReporting.bugReport(this,e,TAG,"@onMonitorLog");
        }
    }
}
