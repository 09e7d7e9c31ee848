/*
 * Tests the wifi module through its IShellWifiManager binder, with WifiServiceStandIn behind it as
 * the platform's Wi-Fi service. Networks are built with quoted SSIDs and found again by SSID in
 * the lists the module returns, because WifiServiceStandIn assigns the ids. Action and scan
 * callbacks record what they hear; both arrive before the call returns, so the tests check them
 * with no looper run. The last test reads Robolectric's ShadowLog for the INFO record logged under
 * the ControlHost tag.
 */
package ashy.earl.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import ashy.earl.valberen.module.IShellScanResultsCallback;
import ashy.earl.valberen.module.IShellWifiManager;
import ashy.earl.valberen.module.IWifiActionCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.WifiServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiModuleTest {

    private IShellWifiManager wifi;

    @Before
    public void setUp() {
        wifi = IShellWifiManager.Stub.asInterface(Modules.binder("wifi"));
    }

    private static class ActionCallback extends IWifiActionCallback.Stub {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onSuccess() {
            heard.add("success");
        }

        @Override
        public void onFailure(int reason) {
            heard.add("failure " + reason);
        }
    }

    private static class ScanCallback extends IShellScanResultsCallback.Stub {
        int calls;

        @Override
        public void onScanResultsAvailable() {
            calls++;
        }
    }

    /**
     * The SSID is wrapped in double quotes, the form WifiConfiguration uses for a text SSID;
     * callers pass the key already quoted, or null for an open network.
     */
    private static WifiConfiguration network(String ssid, String psk) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = '"' + ssid + '"';
        config.preSharedKey = psk;
        return config;
    }

    /**
     * The lists come back untyped, so each element is cast; null means no network has the quoted
     * SSID.
     */
    private static WifiConfiguration find(List<?> networks, String ssid) {
        for (Object network : networks) {
            if (((WifiConfiguration) network).SSID.equals('"' + ssid + '"')) {
                return (WifiConfiguration) network;
            }
        }
        return null;
    }

    @Test
    public void stateQueries() throws Exception {
        ActionCallback callback = new ActionCallback();
        // connect saves the network and connects to it in one call, and the success is heard
        // before it returns.
        assertTrue(wifi.connect(network("Kitchen", "\"secret12\""), callback));
        assertEquals(Arrays.asList("success"), callback.heard);

        WifiInfo info = wifi.getConnectionInfo();
        int id = find(wifi.getConfiguredNetworks(), "Kitchen").networkId;
        assertEquals(id, info.getNetworkId());
        // WifiServiceStandIn stores the SSID unquoted as UTF-8 bytes and WifiInfo quotes it again,
        // so the quoted form comes back.
        assertEquals("\"Kitchen\"", info.getSSID());
        // WifiServiceStandIn gives a connected network 169.254.1.(id + 1), which is never 0.
        assertTrue(wifi.getDhcpInfo().ipAddress != 0);
        assertArrayEquals(WifiServiceStandIn.register().getFactoryMacAddresses(),
                wifi.getFactoryMacAddresses());
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifi.getWifiApEnabledState());

        // A null callback is accepted; afterwards the connection has id -1 and the DHCP address is
        // 0 again.
        wifi.disconnect(null);
        assertEquals(-1, wifi.getConnectionInfo().getNetworkId());
        assertEquals(0, wifi.getDhcpInfo().ipAddress);
    }

    @Test
    public void networkListsHideTheKeyOnlyFromTheUnprivilegedOne() throws Exception {
        wifi.save(network("Hall", "\"hallpass\""), null);

        // WifiServiceStandIn replaces a set key with "*" only in the unprivileged list, and the
        // module must keep that difference.
        assertEquals("*", find(wifi.getConfiguredNetworks(), "Hall").preSharedKey);
        assertEquals("\"hallpass\"",
                find(wifi.getPrivilegedConfiguredNetworks(), "Hall").preSharedKey);
    }

    @Test
    public void scanningCallsTheClientUntilItsCallbackIsRemoved() throws Exception {
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = "Garden";
        accessPoint.BSSID = "02:00:00:00:00:0a";
        // Access points must be set before startScan, which copies them into the results.
        WifiServiceStandIn.register().setAccessPoints(Arrays.asList(accessPoint));
        ScanCallback callback = new ScanCallback();

        wifi.setupScanResultsCallback(callback);
        assertTrue(wifi.startScan());
        // Scan callbacks are called during startScan, so the count is already 1 here.
        assertEquals(1, callback.calls);
        List<?> results = wifi.getScanResults();
        assertEquals(1, results.size());
        assertEquals("Garden", ((ScanResult) results.get(0)).SSID);

        // A null callback removes the registered one, so the next scan leaves the count at 1.
        wifi.setupScanResultsCallback(null);
        assertTrue(wifi.startScan());
        assertEquals(1, callback.calls);
    }

    @Test
    public void managingNetworks() throws Exception {
        ActionCallback callback = new ActionCallback();
        assertTrue(wifi.save(network("Attic", null), callback));
        int id = find(wifi.getConfiguredNetworks(), "Attic").networkId;

        assertTrue(wifi.connectById(id, callback));
        assertEquals(id, wifi.getConnectionInfo().getNetworkId());
        assertTrue(wifi.disconnect(callback));
        assertEquals(-1, wifi.getConnectionInfo().getNetworkId());
        assertTrue(wifi.forget(id, callback));
        assertEquals(null, find(wifi.getConfiguredNetworks(), "Attic"));
        // The id is gone, so this forget fails with reason 0, the fifth entry heard after save,
        // connectById, disconnect and the first forget.
        assertTrue(wifi.forget(id, callback));
        assertEquals(Arrays.asList("success", "success", "success", "success",
                "failure 0"), callback.heard);

        wifi.save(network("Cellar", null), null);
        int cellar = find(wifi.getConfiguredNetworks(), "Cellar").networkId;
        // removeNetwork has no callback and answers through its return value: true for the saved
        // id, false once it is gone.
        assertTrue(wifi.removeNetwork(cellar));
        assertFalse(wifi.removeNetwork(cellar));
    }

    @Test
    public void turningWifiOnAndOff() throws Exception {
        assertTrue(wifi.setWifiEnabled(true));
        assertEquals(WifiManager.WIFI_STATE_ENABLED, wifi.getWifiEnabledState());
        assertTrue(wifi.setWifiEnabled(false));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiEnabledState());
    }

    @Test
    public void hotspot() throws Exception {
        WifiConfiguration config = network("Hotspot", "\"hotspot1\"");
        assertTrue(wifi.setWifiApConfiguration(config));
        assertEquals("\"Hotspot\"", wifi.getWifiApConfiguration().SSID);

        assertTrue(wifi.setWifiApEnabled(config, true));
        assertEquals(WifiManager.WIFI_AP_STATE_ENABLED, wifi.getWifiApEnabledState());
        // Disabling passes no configuration; only the resulting state is checked.
        assertTrue(wifi.setWifiApEnabled(null, false));
        assertEquals(WifiManager.WIFI_AP_STATE_DISABLED, wifi.getWifiApEnabledState());
    }

    @Test
    public void controlHostRecordsEachCall() throws Exception {
        wifi.getWifiEnabledState();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ControlHost");
        // The last item is the record of the call just made, whose message starts with the module
        // name, the method and "by ".
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.INFO, last.type);
        assertTrue(last.msg, last.msg.startsWith("wifi.getWifiEnabledState by "));
    }
}
