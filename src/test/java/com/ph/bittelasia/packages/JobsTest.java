/*
 * End-to-end tests of each job the app does: each builds MainActivity or calls an entry point and
 * then checks the fake device in Host, the log file under Android/ and the screen text.
 * Robolectric does not run the services the app starts on its own, so each test runs them in order
 * with Host.runNextService or takes them off the queue unread, and the order of the asserts
 * follows the order of those starts. @After stops whatever the test left running.
 */
package com.ph.bittelasia.packages;

import static com.ph.bittelasia.packages.Host.PLAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.ph.bittelasia.packages.Core.Control.AppJoinWifiNetwork;
import com.ph.bittelasia.packages.Core.Control.AppReporting;
import com.ph.bittelasia.packages.Core.Control.AppTextFileConnection;
import com.ph.bittelasia.packages.Core.Model.AppNetworkConnectionDevices;
import com.ph.bittelasia.packages.Core.Model.AppNetworkType;
import com.ph.bittelasia.packages.Core.Model.AppPackageLoadSetting;
import com.ph.bittelasia.packages.Core.Service.AppBootService;
import com.ph.bittelasia.packages.Core.Service.AppJoinWifiNetworkService;
import com.ph.bittelasia.packages.Core.Service.AppWifiIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One test for each thing the app does, driven from the app's start or its own entries. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @After
    public void stopServices() {
        Host.stopAll();
    }

    /** The README's start command runs this and prints what the app logged. */
    @Test
    public void bootLaunchesConfiguredPackage() throws Exception {
        Host.writeSettings(30);
        Host.install(PLAYER, false);
        // With the app itself in front the boot job goes on to launch PLAYER;
        // systemAppInFrontGoesHome shows the other case, where a system app in front sends the
        // device home.
        Host.frontApp(Host.app().getPackageName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The starts come in a fixed order: Wi-Fi off, then Wi-Fi on, then AppBootService for the
        // package from the settings; each call both checks one start and runs it.
        assertFalse(Host.runNextService().getBooleanExtra(AppWifiIntentService.TAG_TURN_ON, true));
        assertTrue(Host.runNextService().getBooleanExtra(AppWifiIntentService.TAG_TURN_ON, false));
        assertEquals(PLAYER, Host.runNextService().getStringExtra(AppBootService.TAG_PACKAGE_TO_MONITOR));
        // The launch happens on another thread after a delay, so the test waits for the request
        // code 100 to show up.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult().requestCode == 100);

        // The overlay permission request with code 2084 also sits in the queue; startedForResult
        // passes over it to reach the launch.
        Intent launch = Host.startedForResult(activity, 100);
        assertEquals(new ComponentName(PLAYER, PLAYER + ".Main"), launch.getComponent());
        // Exact text: the setting callback and then a successful launch, with no line for failed
        // internet checks.
        assertEquals("Loading " + PLAYER + "\nLaunched\n", Host.screen(activity));
        // The output the README's start command shows: screen text first, then the whole log file.
        System.out.println("Screen:\n" + Host.screen(activity) + "\nLog (Android/" + AppReporting.TAG_LOG_FILENAME + "):\n" + Host.log());
        assertTrue(Host.log().contains("AppWifiIntentService:@onHandleIntent -> Wi-fi enabled"));
    }

    @Test
    public void missingPackageIsReported() throws Exception {
        Host.writeSettings(30);
        Host.install(PLAYER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Started straight away for a package that was never installed, skipping the activity's
        // own boot path.
        Host.startBootService("com.example.absent");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Host.screen(activity).contains("com.example.absent is not installed"));
        assertTrue(Host.log().contains("/E/com.example.absent is not installed"));
        // The package file the boot service writes lists the installed PLAYER after four tabs.
        assertTrue(Host.read(AppBootService.TAG_PACKAGE_FILENAME).contains("\t\t\t\t" + PLAYER));
    }

    @Test
    public void systemAppInFrontGoesHome() throws Exception {
        Host.writeSettings(30);
        Host.install(PLAYER, false);
        // A system app, the case in which the boot job sends the device home instead of launching.
        Host.install("com.android.systemui", true);
        Host.frontApp("com.android.systemui");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Host.startBootService(PLAYER);
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Going home also stops AppBootService, while the activity itself keeps running.
        assertEquals(AppBootService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceInRangeIsJoined() throws Exception {
        Host.writeSettings(30);
        // With AppBootService listed as running, the scan results lead to a join rather than
        // ending loading.
        Host.bootServiceRunning();
        shadowOf(Host.wifi()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Other", "aa:bb:cc:dd:ee:ff", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("BoxNetwork", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the two Wi-Fi service starts made during setup off the queue, so the next start is
        // the join.
        for (int i = 0; i < 2; i++)
            shadowOf(Host.app()).getNextStartedService();

        Host.app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The scan is written in a text form, with the WPA2 label taken from the capability
        // string.
        assertTrue(Host.read("available_wifi_devices.txt").contains("SSID: BoxNetwork\nSecurity: WPA2"));
        Intent join = Host.runNextService();

        assertEquals(AppJoinWifiNetworkService.class.getName(), join.getComponent().getClassName());
        List<WifiConfiguration> networks = Host.wifi().getConfiguredNetworks();
        // Exactly one saved network, with SSID and key in the quoted form WifiConfiguration uses.
        assertEquals(1, networks.size());
        assertEquals("\"BoxNetwork\"", networks.get(0).SSID);
        assertEquals("\"secret123\"", networks.get(0).preSharedKey);
        assertTrue(Host.log().contains("configured as WPA"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lostInternetEndsLoading() throws Exception {
        // A counter of 5, yet the test expects loading to end after the first failed check.
        Host.writeSettings(5);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No active network at all, so the connectivity change reads as no internet.
        shadowOf(Host.connectivity()).setActiveNetworkInfo(null);

        Host.app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        Host.waitFor(() -> Host.screen(activity).contains("Failed internet checks: 1"));

        assertTrue(Host.screen(activity).contains("Failed internet checks: 1"));
        assertTrue(activity.isFinishing());
        assertTrue(Host.log().contains("HAS INTERNET: NO INTERNET"));
    }

    @Test
    public void wifiCommandsFromOutside() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Saved\"";
        Host.wifi().addNetwork(saved);

        // These actions come from outside the app, and each is handled by a receiver without the
        // activity.
        Host.app().sendBroadcast(new Intent("android.intent.action.WIFI_OFF"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Host.wifi().isWifiEnabled());
        Host.app().sendBroadcast(new Intent("android.intent.action.WIFI_ON"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.wifi().isWifiEnabled());
        Host.app().sendBroadcast(new Intent("android.intent.action.REMOVE_DEVICES"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.wifi().getConfiguredNetworks().isEmpty());
    }

    @Test
    public void missingSettingsStartNothing() throws Exception {
        // No settings files are written, so both places that read them log a null object.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runNextService();
        Host.runNextService();

        assertTrue(Host.log().contains("LoaderActivity:@onWifiEnabled -> object is null"));
        assertTrue(Host.log().contains("LoaderActivity:@onResume -> object is null"));
        // With no settings no boot service is started, and the screen stays empty.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals("", Host.screen(activity));
    }

    @Test
    public void logKeepsEveryLineInOrder() {
        AppReporting.appendLog(Host.app(), "first");
        // Wedged between two plain lines to show bugReport writes through the same appender and
        // keeps order.
        AppReporting.bugReport(Host.app(), new IllegalStateException("broken"), "test", "@where");
        AppReporting.appendLog(Host.app(), "last");

        String[] lines = AppTextFileConnection.readLog(Host.app(), AppReporting.TAG_LOG_FILENAME).split("\n");
        // Append mode keeps all three lines in call order.
        assertEquals(3, lines.length);
        assertEquals("first", lines[0]);
        // The line starts with the current date, so only its end is compared: package, "/E/",
        // where, then the exception's toString.
        assertTrue(lines[1].endsWith("/" + Host.app().getPackageName() + "/E/@where -> java.lang.IllegalStateException: broken"));
        assertEquals("last", lines[2]);
    }

    @Test
    public void settingsModelsReadAndWriteJson() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With RAW the filename is ignored and can be null; the model's TAG_RAW resource is read
        // instead.
        AppPackageLoadSetting setting = (AppPackageLoadSetting) activity.getItem(AppTextFileConnection.file.RAW, null, AppPackageLoadSetting.class);
        assertEquals(PLAYER, setting.getPackage_name());
        assertEquals(30, setting.getNoInternet());

        List<AppNetworkConnectionDevices> devices = AppNetworkConnectionDevices.parseList(
                AppTextFileConnection.readFromRaw(activity, AppNetworkConnectionDevices.TAG_RAW));
        // A round trip: the raw device list is parsed, written back as JSON to the file, and read
        // again through getDeviceListFromFile.
        AppTextFileConnection.writeFromFileDir(activity, AppNetworkConnectionDevices.TAG_FILENAME,
                AppNetworkConnectionDevices.toJSONArray(new ArrayList<>(devices)).toString(), true);
        AppNetworkConnectionDevices device = activity.getDeviceListFromFile().get(0);
        assertEquals("BoxNetwork", device.getSsid());
        assertEquals("secret123", device.getPassword());
        assertEquals(1, device.getDeviceID());

        List<AppNetworkType> types = AppNetworkType.parseList(AppTextFileConnection.readFromRaw(activity, AppNetworkType.TAG_RAW));
        assertEquals("Wi-Fi", AppNetworkType.parseItem(AppNetworkType.toJSONObject(types.get(0)).toString()).getNetworkName());
        // toJSONArray writes the keys in this fixed order, so the whole string can be compared.
        assertEquals("[{\"network_type_id\":1,\"network_device_id\":1,\"gif_to_load_id\":1,\"no_internet_counter\":30,\"package_name\":\"" + PLAYER + "\"}]",
                AppPackageLoadSetting.toJSONArray(new ArrayList<>(Collections.singletonList(setting))).toString());
    }

    @Test
    public void asyncTaskJoinsNetwork() throws Exception {
        // A saved entry for the same SSID with an old password, to show the join ends up enabling
        // one with the new password.
        WifiConfiguration stale = new WifiConfiguration();
        stale.SSID = "\"BoxNetwork\"";
        stale.preSharedKey = "\"old-password\"";
        Host.wifi().addNetwork(stale);

        new AppJoinWifiNetwork(Host.app()).withSSID("BoxNetwork").withCapability("WPA2").withPassword("secret123")
                .withPackageName(PLAYER).execute().get();

        int enabled = shadowOf(Host.wifi()).getLastEnabledNetwork().first;
        // The entry enabled last is found by its network ID, whichever position it holds in the
        // list.
        WifiConfiguration network = Host.wifi().getConfiguredNetworks().stream().filter(c -> c.networkId == enabled).findFirst().get();
        assertEquals("\"BoxNetwork\"", network.SSID);
        assertEquals("\"secret123\"", network.preSharedKey);
        // The task writes the package to the log as a line ending "PACKAGE: com.example.player".
        assertTrue(Host.log().contains("PACKAGE: " + PLAYER + "\n"));
    }

    @Test
    public void startAsksForPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Setup asks for overlay permission with request code 2084 and for storage permissions
        // through verifyStoragePermissions.
        Intent overlay = Host.startedForResult(activity, 2084);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
