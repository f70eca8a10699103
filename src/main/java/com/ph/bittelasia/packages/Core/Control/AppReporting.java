package com.ph.bittelasia.packages.Core.Control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * The app's log file under Android/ on external storage, and the network answers the boot checks
 * ask for.
 */
public final class AppReporting {

    public static final String TAG_LOG_FILENAME = "app_log.txt";

    /**
     * Appends to the log file, which AppTextFileConnection.readLog reads back. Failures are
     * swallowed, so logging never interrupts a job.
     */
    public static void appendLog(Context context, String message) {
        try {
            File root = new File(Environment.getExternalStorageDirectory() + "/Android");
            if (!root.exists()) {
                root.mkdirs();
            }
            FileWriter writer = new FileWriter(new File(root, TAG_LOG_FILENAME), true);
            writer.append(message).append("\n");
            writer.close();
        } catch (Exception e) {
            Log.e("bittel_reporting", "@appendLog -> " + e.getMessage());
        }
    }

    public static void bugReport(Context context, Exception exception, String tag, String where) {
        Log.e(tag, where + " -> " + exception, exception);
        appendLog(context, new Date() + "/" + context.getPackageName() + "/E/" + where + " -> " + exception);
    }

    public static boolean isNetworkAvailable(Context context, String tag) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = networkInfo != null && networkInfo.isConnected();
        Log.i(tag, "@isNetworkAvailable -> " + isAvailable);
        return isAvailable;
    }

    /**
     * The current Wi-Fi connection's signal on a 0 to 4 scale.
     */
    public static int getWiFiSignalStrength(Context context, String tag) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
        Log.i(tag, "@getWiFiSignalStrength -> " + level);
        return level;
    }
}
