/*
 * Gives its subclasses the shared steps of loading. getItem and getDeviceListFromFile turn bundled
 * or stored JSON into models, isConnected matches scanned Wi-Fi networks against the configured
 * device and hands the join to AppJoinWifiNetworkService, and launchPackage opens a package after
 * a delay on the main looper. A parse failure goes through AppReporting.bugReport and comes back
 * as null, so callers must check the result. The two AppBootListener network callbacks are empty
 * here, and isLaunched and getCounter are left abstract so each subclass decides how to report
 * boot results.
 */
package com.ph.bittelasia.packages.Core.View.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ph.bittelasia.packages.Core.Control.AppReporting;
import com.ph.bittelasia.packages.Core.Control.AppTextFileConnection;
import com.ph.bittelasia.packages.Core.Model.AppBootListener;
import com.ph.bittelasia.packages.Core.Model.AppNetworkConnectionDevices;
import com.ph.bittelasia.packages.Core.Model.AppPackageLoadSetting;
import com.ph.bittelasia.packages.Core.Service.AppJoinWifiNetworkService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of LoaderActivity: reads the settings files, checks the scanned networks against the
 * device list and launches packages; the boot callbacks are left to its subclasses.
 */
public abstract class BittelAsiaActivity extends Activity implements AppBootListener {
    private static final String TAG = "bittel_activity";
    /**
     * Request code that marks this storage request when its result comes back.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public abstract void isLaunched(boolean isLaunched);

    public abstract void getCounter(int counter);

    public void stopService(Class<?> service) {
        stopService(new Intent(this, service));
    }

    public void verifyStoragePermissions(Activity activity) {
        // The SDK check comes first, so checkSelfPermission, which exists only from API 23, is
        // never reached on older systems, where storage access is granted at install; the request
        // asks for read and write together, and only while write is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * The model parsed with its own parseItem from its TAG_RAW resource, or from the file under
     * Android/; null when the text is missing or not a JSON object.
     */
    public Object getItem(AppTextFileConnection.file where, String filename, Class<?> model) {
        try {
            String data;
            if (where == AppTextFileConnection.file.RAW) {
                // Reads the model's public static int TAG_RAW by reflection; a model without that
                // field throws NoSuchFieldException, which the catch below turns into null.
                data = AppTextFileConnection.readFromRaw(this, model.getField("TAG_RAW").getInt(null));
            } else {
                // Any value other than RAW ends up here; the flag is true only for EXTERNAL, so
                // every other location reads with false.
                JSONObject object = AppTextFileConnection.readObjectFromFile(this, where == AppTextFileConnection.file.EXTERNAL, filename);
                if (object == null)
                    return null;
                data = object.toString();
            }
            // parseItem must be a public static method taking one String, since it is invoked with
            // a null receiver; the result is returned as Object and the caller casts it.
            return model.getMethod("parseItem", String.class).invoke(null, data);
        } catch (Exception e) {
            AppReporting.bugReport(this, e, TAG, "@getItem");
            return null;
        }
    }

    public List<AppNetworkConnectionDevices> getDeviceListFromFile() {
        JSONArray array = AppTextFileConnection.readFromFileDir(this, AppNetworkConnectionDevices.TAG_FILENAME, true);
        // An empty list rather than null when the file is missing or unreadable, so callers can
        // loop over it without a check.
        return array == null ? new ArrayList<AppNetworkConnectionDevices>() : AppNetworkConnectionDevices.parseList(array.toString());
    }

    /**
     * Starts AppJoinWifiNetworkService for the setting's device when its SSID is among the scanned
     * networks.
     */
    public boolean isConnected(List wifiScans, List<AppNetworkConnectionDevices> devices, AppPackageLoadSetting setting) {
        // Only devices whose ID equals the setting's device ID are tried, and for each one every
        // scanned network. For example, with device 1 set to BoxNetwork, a setting for device 1
        // and scans [Other, BoxNetwork], the second scan matches and the service starts with
        // BoxNetwork's capability and password.
        for (AppNetworkConnectionDevices device : devices) {
            if (device.getDeviceID() != setting.getDeviceID())
                continue;
            for (Object scan : wifiScans) {
                // The list is a raw type, so each scan must be an AppNetworkConnectionDevices; the
                // cast is checked only at run time.
                if (((AppNetworkConnectionDevices) scan).getSsid().equals(device.getSsid())) {
                    Intent intent = new Intent(this, AppJoinWifiNetworkService.class);
                    intent.putExtra(AppJoinWifiNetworkService.TAG_SSID, device.getSsid());
                    intent.putExtra(AppJoinWifiNetworkService.TAG_CAPABILITY, device.getCapability());
                    intent.putExtra(AppJoinWifiNetworkService.TAG_PASSWORD, device.getPassword());
                    intent.putExtra(AppJoinWifiNetworkService.TAG_PACKAGE_NAME, setting.getPackage_name());
                    startService(intent);
                    // Returns at the first match, so one call starts at most one join.
                    return true;
                }
            }
        }
        // False when no device has the setting's ID or none of its SSIDs was among the scans.
        return false;
    }

    public String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiInfo.getSSID may return the name wrapped in double quotes, so comparing it with a
        // plain stored SSID needs care.
        return wifiManager.getConnectionInfo().getSSID();
    }

    public boolean isMyServiceRunning(Class<?> service) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will give, and the match is on the
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName()))
                return true;
        }
        return false;
    }

    public void launchPackage(final String packageName, final int requestCode, long delay, final boolean isNetworkConnected) {
        // Posting to the main looper runs the launch on the UI thread after delay milliseconds,
        // whichever thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                // A null launch intent covers both a package that is not installed and one with no
                // launcher activity; either way onNoPackageInstalled is told instead.
                if (intent == null) {
                    onNoPackageInstalled(packageName);
                    return;
                }
                onMonitorLog(BittelAsiaActivity.this.getClass().getSimpleName() + ":@launchPackage -> " + packageName + "; network connected: " + isNetworkConnected, false);
                // The result arrives in onActivityResult with this requestCode; the tests expect
                // 100 for the monitored package.
                startActivityForResult(intent, requestCode);
            }
        }, delay);
    }

    public void reportLog(String message) {
        // The message is appended straight after the class name, so it has to bring its own
        // separator, such as ":@method -> ...".
        onMonitorLog(getClass().getSimpleName() + message, false);
    }

    /**
     * Empty defaults, so a subclass overrides only the callbacks it uses.
     */
    @Override
    public void onWifiDevices(List wifiList) {
    }

    @Override
    public void onNetworkConnected(String type, boolean isConnected, boolean hasInternet) {
    }
}
