/*
 * Runs the service's modules inside a Robolectric test and calls them the way a client app would.
 * It first sets up logging and registers WifiServiceStandIn with two access points and
 * UpdateEngineStandIn, then writes an empty payload file. ModuleManager.get() builds the modules,
 * and each module's binder is wrapped with its AIDL asInterface. The test then makes a fixed
 * sequence of Wi-Fi calls, binds an update client and applies two payloads. After each
 * applyPayload it idles the main looper so that work posted there runs in order.
 */
package ashy.earl.example;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.util.Log;

import ashy.earl.module.ModuleManager;
import ashy.earl.valberen.module.ClientCallback;
import ashy.earl.valberen.module.IShellScanResultsCallback;
import ashy.earl.valberen.module.IShellWifiManager;
import ashy.earl.valberen.module.IWifiActionCallback;
import ashy.earl.valberen.module.UpdateCodeNames;
import ashy.earl.valberen.module.UpdateServiceInterface;
import ashy.earl.valberen.module.WifiStateNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.UpdateEngineStandIn;
import standin.WifiServiceStandIn;

// Starts the service process on Robolectric, its Android host here, and drives both modules as a
// client app would, through their binders only. It prints what each call returned and asserts
// nothing. Run it with: mvn -q test -Dtest=ClientExample
@RunWith(RobolectricTestRunner.class)
public class ClientExample {

    /**
     * Prints one line per call as ">> call -> result", for example ">> startScan() -> true";
     * string concatenation prints a null result as "null".
     */
    private static void print(String call, Object result) {
        System.out.println(">> " + call + " -> " + result);
    }

    /**
     * Wraps the SSID in double quotes, so "Kitchen" becomes "\"Kitchen\"". The key is stored
     * unchanged, so callers quote it themselves; the Hall call passes null.
     */
    private static WifiConfiguration network(String ssid, String psk) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = '"' + ssid + '"';
        config.preSharedKey = psk;
        return config;
    }

    /**
     * Unlike network(), leaves the SSID unquoted; level is a signal strength in dBm, so the Garden
     * entry at -48 is stronger than the Library entry at -71.
     */
    private static ScanResult accessPoint(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    /**
     * One shared stub serves save, connect and forget, so each outcome line does not say which
     * call it belongs to; the failure reason prints as a raw int.
     */
    private static final IWifiActionCallback.Stub ACTION_CALLBACK = new IWifiActionCallback.Stub() {
        @Override
        public void onSuccess() {
            print("action callback", "onSuccess");
        }

        @Override
        public void onFailure(int reason) {
            print("action callback", "onFailure " + reason);
        }
    };

    @Test
    public void run() throws Exception {
        // The host's part: the debug log to standard output, the devices' stand-ins, their input
        ShadowLog.stream = System.out;
        // Must come before ModuleManager.get(), because BaseService reads Log.isLoggable into a
        // static final field once, when the class loads during module construction.
        ShadowLog.setLoggable("ValbeRenService", Log.DEBUG);
        WifiServiceStandIn.register().setAccessPoints(Arrays.asList(
                accessPoint("Garden", "02:00:00:00:00:0a", -48),
                accessPoint("Library", "02:00:00:00:00:0b", -71)));
        UpdateEngineStandIn.register();
        File payload = File.createTempFile("payload", ".bin");
        payload.deleteOnExit();
        // Writes 512 * 1024 = 524288 zero bytes; payload.length() later passes that size to
        // applyPayload.
        Files.write(payload.toPath(), new byte[512 * 1024]);

        // As ServiceMain does, with Robolectric's main looper in place of Looper.loop()
        ModuleManager modules = ModuleManager.get();

        // getLocalModule returns null for an unregistered name, and asBinder() would then throw a
        // NullPointerException.
        IShellWifiManager wifi = IShellWifiManager.Stub.asInterface(
                modules.getLocalModule("wifi").asBinder());
        print("setWifiEnabled(true)", wifi.setWifiEnabled(true));
        // The state int becomes the name of the matching WIFI_STATE_ constant of WifiManager, or
        // "UNKNOWN" when none matches.
        print("getWifiEnabledState()", WifiStateNames.wifiStateToString(wifi.getWifiEnabledState()));
        print("save(Kitchen)", wifi.save(network("Kitchen", "\"kitchen-key\""), ACTION_CALLBACK));
        print("save(Hall)", wifi.save(network("Hall", null), ACTION_CALLBACK));
        // Attic is connected without a prior save, unlike Kitchen and Hall.
        print("connect(Attic)", wifi.connect(network("Attic", "\"attic-key\""), ACTION_CALLBACK));
        // The returned elements are cast one by one, and each line shows networkId and the quoted
        // SSID.
        for (Object network : wifi.getConfiguredNetworks()) {
            print("getConfiguredNetworks()", ((WifiConfiguration) network).networkId + " "
                    + ((WifiConfiguration) network).SSID);
        }
        // Registered before startScan() so that a notification for that scan has a receiver.
        wifi.setupScanResultsCallback(new IShellScanResultsCallback.Stub() {
            @Override
            public void onScanResultsAvailable() {
                print("scan callback", "onScanResultsAvailable");
            }
        });
        print("startScan()", wifi.startScan());
        for (Object result : wifi.getScanResults()) {
            print("getScanResults()", ((ScanResult) result).SSID + " "
                    + ((ScanResult) result).BSSID + " " + ((ScanResult) result).level + " dBm");
        }
        WifiInfo info = wifi.getConnectionInfo();
        print("getConnectionInfo()", info.getSSID() + ", net id " + info.getNetworkId());
        // 4242 is chosen here rather than taken from getConfiguredNetworks().
        print("forget(4242)", wifi.forget(4242, ACTION_CALLBACK));
        print("setWifiApConfiguration(Hotspot)",
                wifi.setWifiApConfiguration(network("Hotspot", "\"hotspot-key\"")));
        print("getWifiApConfiguration()", wifi.getWifiApConfiguration().SSID);
        // Passes no configuration, only the enable flag.
        print("setWifiApEnabled(true)", wifi.setWifiApEnabled(null, true));
        print("getWifiApEnabledState()",
                WifiStateNames.apStateToString(wifi.getWifiApEnabledState()));

        UpdateServiceInterface updateEngine = UpdateServiceInterface.Stub.asInterface(
                modules.getLocalModule("update-engine").asBinder());
        // Status and error ints print as the names of UpdateEngine's constants, or "UNKNOWN".
        print("bind(client)", updateEngine.bind(new ClientCallback.Stub() {
            @Override
            public void onStatusUpdate(int status, float percent) {
                print("client onStatusUpdate", UpdateCodeNames.statusName(status) + " " + percent);
            }

            @Override
            public void onPayloadApplicationComplete(int errorCode) {
                print("client onPayloadApplicationComplete", UpdateCodeNames.errorName(errorCode));
            }
        }));
        print("applyPayload(" + payload.getName() + ")", updateEngine.applyPayload(
                "file://" + payload.getAbsolutePath(), 0, payload.length(), new String[0]));
        // Runs everything queued on the main looper, so callbacks posted there print before the
        // next call.
        ShadowLooper.idleMainLooper();
        // A path that is not there, with a size of 1024, shows the failure path.
        print("applyPayload(missing)", updateEngine.applyPayload(
                "file:///nonexistent/payload.bin", 0, 1024, new String[0]));
        ShadowLooper.idleMainLooper();
    }
}
