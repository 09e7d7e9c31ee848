// Stand-in for the platform's Wi-Fi service, the hidden android.net.wifi.IWifiManager that
// ServiceManager serves as "wifi" on a device and that this machine lacks. A
// java.lang.reflect.Proxy implements android-all's IWifiManager with the methods that
// WifiManagerHost's API 35 backend calls, over state kept here: saved networks and their ids,
// the connection, the enabled state, the hotspot, and the scan results of access points that
// its caller gives it.
package standin;

import android.net.DhcpInfo;
import android.net.wifi.IActionListener;
import android.net.wifi.IScanResultsCallback;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WifiServiceStandIn implements InvocationHandler {

    // The reason an action listener hears for an internal error
    private static final int ACTION_ERROR = 0;

    private static WifiServiceStandIn sInstance;

    private final IWifiManager service = (IWifiManager) Proxy.newProxyInstance(
            IWifiManager.class.getClassLoader(), new Class<?>[] {IWifiManager.class}, this);
    private final Map<Integer, WifiConfiguration> networks = new LinkedHashMap<>();
    private final List<IScanResultsCallback> scanCallbacks = new ArrayList<>();
    private final String[] factoryMacAddresses = {"02:00:00:00:00:01"};
    private List<ScanResult> accessPoints = new ArrayList<>();
    private List<ScanResult> scanResults = new ArrayList<>();
    private int nextNetworkId;
    private int connectedId = -1;
    private int wifiState = WifiManager.WIFI_STATE_DISABLED;
    private int apState = WifiManager.WIFI_AP_STATE_DISABLED;
    private WifiConfiguration apConfig;

    private WifiServiceStandIn() {
    }

    // Serves the one stand-in as "wifi"; call before the modules are built
    public static synchronized WifiServiceStandIn register() {
        if (sInstance == null) {
            sInstance = new WifiServiceStandIn();
        }
        ShadowServiceManager.addBinderService("wifi", IWifiManager.class, sInstance.service);
        return sInstance;
    }

    public String[] getFactoryMacAddresses() {
        return factoryMacAddresses.clone();
    }

    // The access points in range, which the next scan finds
    public synchronized void setAccessPoints(List<ScanResult> accessPoints) {
        this.accessPoints = new ArrayList<>(accessPoints);
    }

    /**
     * Serves every caller without the permission checks the platform service makes.
     */
    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        // Any IWifiManager method not named below throws UnsupportedOperationException, unlike the
        // platform service, and all overloads of a name read the same argument positions.
        switch (method.getName()) {
            case "getWifiEnabledState":
                return wifiState;
            case "setWifiEnabled":
                // Only the (packageName, enable) form works, and the state jumps straight to
                // ENABLED or DISABLED, whereas the platform passes through ENABLING or DISABLING
                // as the radio changes.
                wifiState = (Boolean) args[1]
                        ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
                return true;
            case "getWifiApEnabledState":
                return apState;
            case "getWifiApConfiguration":
                return apConfig;
            case "setWifiApConfiguration":
                apConfig = (WifiConfiguration) args[0];
                return true;
            case "startSoftAp":
                if (args[0] != null) {
                    apConfig = (WifiConfiguration) args[0];
                }
                apState = WifiManager.WIFI_AP_STATE_ENABLED;
                return true;
            case "stopSoftAp":
                apState = WifiManager.WIFI_AP_STATE_DISABLED;
                return true;
            case "getFactoryMacAddresses":
                return getFactoryMacAddresses();
            case "getConfiguredNetworks":
                return slice(method, configuredNetworks(false));
            case "getPrivilegedConfiguredNetworks":
                return slice(method, configuredNetworks(true));
            case "save":
                addOrUpdate((WifiConfiguration) args[0]);
                report((IActionListener) args[1], true);
                return null;
            case "connect":
                int id = args[0] != null
                        ? addOrUpdate((WifiConfiguration) args[0]) : (Integer) args[1];
                report((IActionListener) args[2], connect(id));
                return null;
            case "enableNetwork":
                return connect((Integer) args[0]);
            case "disconnect":
                connectedId = -1;
                return true;
            case "forget":
                report((IActionListener) args[1], remove((Integer) args[0]));
                return null;
            case "removeNetwork":
                return remove((Integer) args[0]);
            case "getConnectionInfo":
                return connectionInfo();
            case "getDhcpInfo":
                return dhcpInfo();
            case "startScan":
                // The scan ends at once and calls each callback before startScan returns, where
                // the platform scans in the background and reports later.
                scanResults = new ArrayList<>(accessPoints);
                for (IScanResultsCallback callback : scanCallbacks) {
                    callback.onScanResultsAvailable();
                }
                return true;
            case "getScanResults":
                return slice(method, new ArrayList<>(scanResults));
            case "registerScanResultsCallback":
                scanCallbacks.add((IScanResultsCallback) args[0]);
                return null;
            case "unregisterScanResultsCallback":
                scanCallbacks.remove((IScanResultsCallback) args[0]);
                return null;
            default:
                throw new UnsupportedOperationException(method.toString());
        }
    }

    // The list in the type the method returns: a ParceledListSlice of the Wi-Fi module
    private static Object slice(Method method, List<?> list) throws ReflectiveOperationException {
        return method.getReturnType().getConstructor(List.class).newInstance(list);
    }

    private List<WifiConfiguration> configuredNetworks(boolean privileged) {
        List<WifiConfiguration> result = new ArrayList<>();
        for (WifiConfiguration network : networks.values()) {
            WifiConfiguration copy = new WifiConfiguration(network);
            if (!privileged && copy.preSharedKey != null) {
                copy.preSharedKey = "*";
            }
            result.add(copy);
        }
        return result;
    }

    private int addOrUpdate(WifiConfiguration config) {
        int id = networks.containsKey(config.networkId) ? config.networkId : nextNetworkId++;
        WifiConfiguration saved = new WifiConfiguration(config);
        saved.networkId = id;
        networks.put(id, saved);
        return id;
    }

    private boolean connect(int id) {
        if (!networks.containsKey(id)) {
            return false;
        }
        connectedId = id;
        return true;
    }

    private boolean remove(int id) {
        if (connectedId == id) {
            connectedId = -1;
        }
        return networks.remove(id) != null;
    }

    private static void report(IActionListener listener, boolean success) throws RemoteException {
        if (listener == null) {
            return;
        }
        if (success) {
            listener.onSuccess();
        } else {
            listener.onFailure(ACTION_ERROR);
        }
    }

    private WifiInfo connectionInfo() {
        WifiInfo.Builder builder = new WifiInfo.Builder();
        WifiConfiguration network = networks.get(connectedId);
        if (network != null) {
            String ssid = network.SSID.replaceAll("^\"|\"$", "");
            builder.setNetworkId(connectedId).setSsid(ssid.getBytes(StandardCharsets.UTF_8));
        }
        return builder.build();
    }

    // A connected network gets a link-local address, 169.254.1.(id + 1), in DhcpInfo's byte order
    private DhcpInfo dhcpInfo() {
        DhcpInfo info = new DhcpInfo();
        if (connectedId != -1) {
            info.ipAddress = 169 | 254 << 8 | 1 << 16 | (connectedId + 1) << 24;
            info.netmask = 0xffff;
        }
        return info;
    }
}
