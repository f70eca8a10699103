/*
 * Plays the device's part in the Robolectric tests. It writes settings through the app's own file
 * code, installs fake packages with launcher activities, sets the front task, running services and
 * Wi-Fi state on the shadows, and runs the services the app asks to start. Services started
 * through it are kept in a static list shared by every test, so stopAll must run after each test,
 * as both test classes do in @After, or they outlive it. waitFor lets work on other threads finish
 * while the main looper clock moves on.
 */
package com.ph.bittelasia.packages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ph.bittelasia.packages.Core.Control.AppReporting;
import com.ph.bittelasia.packages.Core.Control.AppTextFileConnection;
import com.ph.bittelasia.packages.Core.Model.AppNetworkConnectionDevices;
import com.ph.bittelasia.packages.Core.Service.AppBootService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The device's part in the tests: settings files, packages, Wi-Fi, and running what the app starts. */
final class Host {
    static final String PLAYER = "com.example.player";
    /**
     * Every service controller created by startBootService or runNextService, kept until stopAll
     * destroys them.
     */
    private static final List<ServiceController<?>> running = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void write(String filename, String text) {
        AppTextFileConnection.writeFromFileDir(app(), filename, text, true);
    }

    static String read(String filename) {
        // readLog returns any file under Android/ as text, not only the log, so it serves for
        // every file the tests check.
        return AppTextFileConnection.readLog(app(), filename);
    }

    static String log() {
        return read(AppReporting.TAG_LOG_FILENAME);
    }

    /** The README's example settings (the raw device list), with the given no_internet_counter. */
    static void writeSettings(int noInternetCounter) {
        // network_device_id 1 matches the first device in the raw device list, which the tests
        // expect to be BoxNetwork with password secret123.
        write("load_setting.txt", "{\"network_type_id\": 1, \"network_device_id\": 1, \"gif_to_load_id\": 1, "
                + "\"no_internet_counter\": " + noInternetCounter + ", \"package_name\": \"" + PLAYER + "\"}");
        // The device list is copied from the raw resource into the file the app reads, so file and
        // resource hold the same devices.
        write(AppNetworkConnectionDevices.TAG_FILENAME, AppTextFileConnection.readFromRaw(app(), AppNetworkConnectionDevices.TAG_RAW));
    }

    static void install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The system flag is what systemAppInFrontGoesHome relies on to mark the front app as a
        // system app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // getLaunchIntentForPackage needs an activity with a MAIN action and LAUNCHER category;
        // without the filter below it returns null and the app reports the package as not
        // installed. The boot test checks this Package.Main component.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static ActivityManager activityManager() {
        return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Puts the package in front, as the top task and a running process. */
    static void frontApp(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = packageName;
        // Each call replaces the task and process lists with this single entry.
        shadowOf(activityManager()).setTasks(Collections.singletonList(task));
        shadowOf(activityManager()).setProcesses(Collections.singletonList(process));
    }

    /** Lists AppBootService among the running services. */
    static void bootServiceRunning() {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app(), AppBootService.class);
        // Makes isMyServiceRunning(AppBootService.class) true; like frontApp, it replaces the
        // whole list.
        shadowOf(activityManager()).setServices(Collections.singletonList(service));
    }

    /** Starts AppBootService for the package, as LoaderActivity.onWifiEnabled does. */
    static ServiceController<AppBootService> startBootService(String packageName) {
        Intent intent = new Intent(app(), AppBootService.class).putExtra(AppBootService.TAG_PACKAGE_TO_MONITOR, packageName);
        // Flags 0 and start ID 1; secondStartReplacesTheSchedule sends a second start with ID 2 on
        // the same controller.
        ServiceController<AppBootService> service = Robolectric.buildService(AppBootService.class, intent).create().startCommand(0, 1);
        running.add(service);
        return service;
    }

    /** Runs the next service the app started, as Android would, and lets its broadcasts arrive. */
    @SuppressWarnings("unchecked")
    static Intent runNextService() throws Exception {
        // Takes the next queued start off the shadow's queue; the app must have queued one, since
        // a null intent fails on the next line.
        Intent intent = shadowOf(app()).getNextStartedService();
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // An IntentService is run to the end on this thread by handleIntent; any other service is
        // created, started and kept for stopAll.
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
        } else {
            running.add(Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1));
        }
        // Idling delivers what the service posted or broadcast, so receivers have run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** Waits up to 30 s for what another thread sets off, idling the main looper (100 ms of its clock a step) meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 steps; each idles first so work posted from the other thread runs before the
        // check, then sleeps 100 ms of real time, about 30 s in all. On timeout it simply returns,
        // and the caller's next assertion fails instead.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean())
                return;
            Thread.sleep(100);
        }
    }

    /** Stops what runNextService left running, as Android does when the process ends. */
    static void stopAll() {
        // destroy runs each service's onDestroy before the list is emptied.
        for (ServiceController<?> controller : running)
            controller.destroy();
        running.clear();
    }

    static String screen(Activity activity) {
        // Idling first lets appends posted by runOnUiThread from other threads reach the TextView;
        // the first child of the content view is the TextView MainActivity set.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /** The activity started for the request code, or null. */
    static Intent startedForResult(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started;
        // Entries with other request codes are taken off the queue and dropped, so a second call
        // sees only later launches; monitoredPackageInFrontIsNotRelaunched uses this to show there
        // was no second launch.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == requestCode)
                return started.intent;
        }
        return null;
    }
}
