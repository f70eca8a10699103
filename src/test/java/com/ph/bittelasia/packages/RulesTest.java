/*
 * Tests the branches and error paths under the jobs: how scan capabilities turn into a security
 * label, how each security type is configured by both the join service and the AsyncTask, when a
 * long handshake drops a network, how lenient the parsers are, how packages are matched,
 * rescheduling, UTF-8 reading, and which conditions end or keep loading. Helpers build status
 * broadcasts and join intents and check stopped services. Several tests wait in real time, because
 * the code they cover runs on other threads with delays.
 */
package com.ph.bittelasia.packages;

import static com.ph.bittelasia.packages.Host.PLAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.ph.bittelasia.packages.Core.Control.AppBootReceiver;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on: their branches and error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void stopServices() {
        Host.stopAll();
    }

    private static void broadcast(Intent intent) {
        Host.app().sendBroadcast(intent);
        // Idling after sending lets every receiver run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent loaded(String status, boolean hasInternet) {
        // The same shape as the status broadcast AppBootService sends: a status string, the
        // internet flag and the monitored package.
        return new Intent(AppBootReceiver.TAG_SUCCESSFUL).putExtra("status", status).putExtra("hasInternet", hasInternet)
                .putExtra(AppBootService.TAG_PACKAGE_TO_MONITOR, PLAYER);
    }

    private static boolean bootServiceStopped() {
        // Takes the next stop off the queue; true only when it was AppBootService.
        Intent stopped = shadowOf(Host.app()).getNextStoppedService();
        return stopped != null && stopped.getComponent().getClassName().equals(AppBootService.class.getName());
    }

    @Test
    public void scanSecurityComesFromCapabilities() {
        shadowOf(Host.wifi()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("A", "b1", "[WPA2-PSK-CCMP][WPA-PSK-TKIP]", -50, 2412),
                ShadowScanResult.newInstance("B", "b2", "[WPA-PSK-TKIP]", -50, 2412),
                ShadowScanResult.newInstance("C", "b3", "[WPA-EAP-TKIP]", -50, 2412),
                ShadowScanResult.newInstance("D", "b4", "[IEEE8021X]", -50, 2412),
                ShadowScanResult.newInstance("E", "b5", "[WEP]", -50, 2412),
                ShadowScanResult.newInstance("F", "b6", "[ESS]", -50, 2412)));

        // The receiver is called directly, without a broadcast or the activity.
        new AppBootReceiver().onReceive(Host.app(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        String devices = Host.read(AppBootReceiver.TAG_WIFI_FILENAME);
        // The label for each capability string: A carries both WPA2 and WPA and gets WPA2, EAP
        // gives WPA-EAP, IEEE8021X and WEP keep their names, and F with no security tag is Open.
        for (String line : new String[]{"SSID: A\nSecurity: WPA2\n", "SSID: B\nSecurity: WPA\n", "SSID: C\nSecurity: WPA-EAP\n",
                "SSID: D\nSecurity: IEEE8021X\n", "SSID: E\nSecurity: WEP\n", "SSID: F\nSecurity: Open\n"})
            assertTrue(line, devices.contains(line));
    }

    private static Intent joinIntent(String capability) {
        return new Intent(Host.app(), AppJoinWifiNetworkService.class)
                .putExtra(AppJoinWifiNetworkService.TAG_SSID, "BoxNetwork")
                .putExtra(AppJoinWifiNetworkService.TAG_CAPABILITY, capability)
                .putExtra(AppJoinWifiNetworkService.TAG_PASSWORD, "secret123");
    }

    private static WifiConfiguration joinWithService(String capability) {
        // Runs the IntentService to the end on this thread, then requires exactly one saved
        // network, which must hold even with earlier entries present.
        Robolectric.buildIntentService(AppJoinWifiNetworkService.class, joinIntent(capability)).create().handleIntent();
        List<WifiConfiguration> networks = Host.wifi().getConfiguredNetworks();
        assertEquals(1, networks.size());
        return networks.get(0);
    }

    private static WifiConfiguration joinWithTask(String capability) throws Exception {
        // Clears every saved network first, so the only entry afterwards is the one this task
        // made.
        for (WifiConfiguration saved : Host.wifi().getConfiguredNetworks())
            Host.wifi().removeNetwork(saved.networkId);
        new AppJoinWifiNetwork(Host.app()).withSSID("BoxNetwork").withCapability(capability).withPassword("secret123").execute().get();
        return Host.wifi().getConfiguredNetworks().get(0);
    }

    @Test
    public void joinConfiguresEachSecurity() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Saved\"";
        Host.wifi().addNetwork(saved);

        // WEP puts the quoted key in slot 0, allows only key management NONE and enables the WEP40
        // group cipher, by both routes.
        for (WifiConfiguration wep : new WifiConfiguration[]{joinWithService("WEP"), joinWithTask("WEP")}) {
            assertEquals("\"BoxNetwork\"", wep.SSID);
            assertEquals("\"secret123\"", wep.wepKeys[0]);
            assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
            assertTrue(wep.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40));
        }
        // Open sets no key of either kind and allows only key management NONE.
        for (WifiConfiguration open : new WifiConfiguration[]{joinWithService("Open"), joinWithTask("Open")}) {
            assertNull(open.preSharedKey);
            assertNull(open.wepKeys[0]);
            assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        }
    }

    @Test
    public void onlyALastingHandshakeRemovesTheNetwork() throws Exception {
        // The supplicant state is set on the shadow WifiInfo the join code polls.
        ShadowWifiInfo connection = shadowOf(Host.wifi().getConnectionInfo());
        connection.setSupplicantState(SupplicantState.FOUR_WAY_HANDSHAKE);
        Path log = Paths.get(Environment.getExternalStorageDirectory() + "/Android/" + AppReporting.TAG_LOG_FILENAME);
        // The routine handshake: seen on one poll, over by the next.
        Thread handshakeEnds = new Thread(() -> {
            try {
                // Polls up to 3000 times at 10 ms, about 30 s, until the service has logged the
                // handshake state, then ends the handshake.
                for (int i = 0; i < 3000 && !(Files.exists(log) && new String(Files.readAllBytes(log), StandardCharsets.UTF_8)
                        .contains("wifi state: FOUR_WAY_HANDSHAKE")); i++)
                    Thread.sleep(10);
            } catch (Exception ignored) {
            }
            connection.setSupplicantState(SupplicantState.COMPLETED);
        });
        handshakeEnds.start();
        // A handshake that ends between two polls leaves the network and its key in place.
        assertEquals("\"secret123\"", joinWithService("WPA2").preSharedKey);
        handshakeEnds.join();
        assertFalse(Host.log().contains("may be incorrect"));

        // This time the state stays in the handshake, so the service removes the network and logs
        // a possible wrong key.
        connection.setSupplicantState(SupplicantState.FOUR_WAY_HANDSHAKE);
        Robolectric.buildIntentService(AppJoinWifiNetworkService.class, joinIntent("WPA2")).create().handleIntent();
        assertTrue(Host.wifi().getConfiguredNetworks().isEmpty());
        assertTrue(Host.log().contains("Pre-shared key for BoxNetwork may be incorrect"));
    }

    @Test
    public void joinEndingOnUnknownSsidAbandonsLoading() throws Exception {
        Host.writeSettings(30);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Makes addNetwork fail, so the join cannot end on the wanted SSID.
        shadowOf(Host.wifi()).setAddNetworkFailure();
        Robolectric.buildIntentService(AppJoinWifiNetworkService.class, joinIntent("WPA2")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The activity finishes and AppBootService is stopped.
        assertTrue(controller.get().isFinishing());
        assertTrue(bootServiceStopped());
    }

    @Test
    public void parseListIsLenientAndParseItemStrict() {
        // parseList fills a missing key with the key's own name as text, or its number where
        // given, while a top level of the wrong kind gives an empty list.
        AppNetworkConnectionDevices device = AppNetworkConnectionDevices.parseList("[{\"network_device_id\": 2}]").get(0);
        assertEquals(2, device.getDeviceID());
        assertEquals("ssid", device.getSsid());
        assertEquals("network_name", AppNetworkType.parseList("[{}]").get(0).getNetworkName());
        assertEquals("package_name", AppPackageLoadSetting.parseList("[{}]").get(0).getPackage_name());
        assertTrue(AppNetworkConnectionDevices.parseList("not json").isEmpty());
        assertTrue(AppPackageLoadSetting.parseList("{}").isEmpty());

        // parseItem is strict: text that is not a JSON object gives null, and a missing key stays
        // null.
        assertNull(AppNetworkConnectionDevices.parseItem("not json"));
        assertNull(AppNetworkType.parseItem("[]"));
        assertNull(AppPackageLoadSetting.parseItem("not json"));
        AppPackageLoadSetting partial = AppPackageLoadSetting.parseItem("{\"network_type_id\": 3, \"network_device_id\": 4}");
        assertEquals(4, partial.getDeviceID());
        assertNull(partial.getPackage_name());
        // When ssid is missing but connect_to is present, the SSID comes back as the text "null".
        assertEquals("null", AppNetworkConnectionDevices.parseItem("{\"network_device_id\": 1, \"connect_to\": \"wifi\"}").getSsid());
    }

    private static boolean reportsNoPackage(String packageName) {
        Host.startBootService(packageName);
        // Broadcasts build up over the test, so matching on the package name keeps an earlier
        // call's report from counting.
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents())
            if (AppBootReceiver.TAG_NO_PACKAGE.equals(sent.getAction()) && packageName.equals(sent.getStringExtra(AppBootService.TAG_PACKAGE_TO_MONITOR)))
                return true;
        return false;
    }

    @Test
    public void packageIsFoundByItsWholeName() {
        Host.install(PLAYER, false);
        // An empty name and a prefix of PLAYER both count as missing, so only the whole name
        // matches.
        assertTrue(reportsNoPackage(""));
        assertTrue(reportsNoPackage("com.example"));
        assertFalse(reportsNoPackage(PLAYER));
    }

    private static int statuses() {
        // Counts every TAG_SUCCESSFUL broadcast sent so far in the test.
        return (int) shadowOf(Host.app()).getBroadcastIntents().stream().filter(sent -> AppBootReceiver.TAG_SUCCESSFUL.equals(sent.getAction())).count();
    }

    @Test
    public void secondStartReplacesTheSchedule() throws Exception {
        Host.install(PLAYER, false);
        Host.frontApp(PLAYER);
        ServiceController<AppBootService> service = Host.startBootService(PLAYER);
        Host.waitFor(() -> statuses() == 1);
        // The second start comes about 5 s after the first, halfway to the first schedule's next
        // tick at 10 s.
        Thread.sleep(5000);

        // Start ID 2 on the same service; its own next tick would come about 10 s later, after
        // this test's window ends.
        service.startCommand(0, 2);
        Host.waitFor(() -> statuses() == 2);
        // The first schedule's next tick (10 s after the first start) would come in this window.
        Thread.sleep(6000);
        assertEquals(2, statuses());
    }

    @Test
    public void storedTextIsReadAsUtf8() throws Exception {
        Path android = Files.createDirectories(Paths.get(Environment.getExternalStorageDirectory() + "/Android"));
        Files.write(android.resolve(AppNetworkConnectionDevices.TAG_FILENAME), "[{\"ssid\": \"Caf\u00e9\"}]".getBytes(StandardCharsets.UTF_8));
        Files.write(android.resolve("notes.txt"), "Caf\u00e9".getBytes(StandardCharsets.UTF_8));

        assertEquals("Caf\u00e9", AppTextFileConnection.readFromFileDir(Host.app(), AppNetworkConnectionDevices.TAG_FILENAME, true).getJSONObject(0).getString("ssid"));
        assertEquals("Caf\u00e9", AppTextFileConnection.readLog(Host.app(), "notes.txt"));
    }

    @Test
    public void monitoredPackageInFrontIsNotRelaunched() throws Exception {
        Host.writeSettings(30);
        Host.install(PLAYER, false);
        // The monitored package is already in front, there is no network, and the only scan is not
        // the configured device.
        Host.frontApp(PLAYER);
        shadowOf(Host.connectivity()).setActiveNetworkInfo(null);
        Host.bootServiceRunning();
        shadowOf(Host.wifi()).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Other", "b1", "[ESS]", -50, 2412)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Host.startBootService(PLAYER);
        // onBootSuccessful logs the SSIDs once it has taken the status in.
        Host.waitFor(() -> ShadowLog.getLogsForTag("bittel_load").stream().anyMatch(log -> log.msg.startsWith("current SSID")));
        // The first status says open and without internet.
        Intent status = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals("open", status.getStringExtra("status"));
        assertFalse(status.getBooleanExtra("hasInternet", true));
        // Unlike deviceOutOfRangeEndsLoading, a scan without the device does not finish the
        // activity here.
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertFalse(activity.isFinishing());

        // One close status without internet, then two with it.
        broadcast(loaded("close", false));
        broadcast(loaded("close", true));
        broadcast(loaded("close", true));
        // One second of looper time lets the delayed launch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(PLAYER, Host.startedForResult(activity, 100).getComponent().getPackageName());
        // Only one launch with request code 100 came from the three statuses.
        assertNull(Host.startedForResult(activity, 100));
    }

    @Test
    public void deviceOutOfRangeEndsLoading() {
        Host.writeSettings(30);
        Host.bootServiceRunning();
        shadowOf(Host.wifi()).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Other", "b1", "[ESS]", -50, 2412)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        assertTrue(activity.isFinishing());
        // The counter line shows 100 and the log asks for the device entry to be updated.
        assertTrue(Host.screen(activity).contains("Failed internet checks: 100"));
        assertTrue(Host.log().contains("Please update the elements of network_device_id: 1"));
    }

    @Test
    public void onlyConsecutiveInternetFailuresEndLoading() {
        // Counter 10, yet the second failure in a row ends loading below.
        Host.writeSettings(10);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the two Wi-Fi service starts made during setup off the queue.
        for (int i = 0; i < 2; i++)
            shadowOf(Host.app()).getNextStartedService();

        // Wi-Fi connected without internet starts AppWifiIntentService with the turn-on flag.
        activity.onNetworkConnected("WIFI", true, false);
        Intent wifiOn = shadowOf(Host.app()).getNextStartedService();
        assertEquals(AppWifiIntentService.class.getName(), wifiOn.getComponent().getClassName());
        assertTrue(wifiOn.getBooleanExtra(AppWifiIntentService.TAG_TURN_ON, false));
        // A check with internet in between keeps the next failure the first in a row.
        activity.onNetworkConnected("WIFI", true, true);
        activity.onNetworkConnected("No Network", false, false);
        assertFalse(activity.isFinishing());
        // The second failure in a row finishes the activity and stops AppBootService.
        activity.onNetworkConnected("No Network", false, false);
        assertTrue(activity.isFinishing());
        assertTrue(bootServiceStopped());
    }

    @Test
    public void restartedActivityTearsDown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Pausing, stopping and restarting the activity finishes it and stops the boot service.
        controller.pause().stop().restart();

        assertTrue(controller.get().isFinishing());
        assertTrue(bootServiceStopped());
    }

    @Test
    public void brokenSettingsAreReported() {
        // Not JSON, so reading the file fails with a JSONException that goes to the log.
        Host.write("load_setting.txt", "package_name=com.example.player");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Host.log().contains("/E/@readFile -> org.json.JSONException"));
        assertTrue(Host.log().contains("@onResume -> object is null"));
        // Nothing reaches the screen when the settings cannot be read.
        assertEquals("", Host.screen(activity));
    }
}
