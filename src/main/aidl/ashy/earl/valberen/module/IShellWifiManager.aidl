package ashy.earl.valberen.module;

import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import ashy.earl.valberen.module.IShellScanResultsCallback;
import ashy.earl.valberen.module.IWifiActionCallback;

interface IShellWifiManager {
    WifiInfo getConnectionInfo();

    List getConfiguredNetworks();

    WifiConfiguration getWifiApConfiguration();

    int getWifiApEnabledState();

    String[] getFactoryMacAddresses();

    List getPrivilegedConfiguredNetworks();

    boolean connect(in WifiConfiguration config, IWifiActionCallback listener);

    boolean setWifiApConfiguration(in WifiConfiguration config);

    boolean removeNetwork(int id);

    boolean setWifiApEnabled(in WifiConfiguration config, boolean enable);

    int getWifiEnabledState();

    List getScanResults();

    boolean startScan();

    DhcpInfo getDhcpInfo();

    void setupScanResultsCallback(IShellScanResultsCallback callback);

    boolean setWifiEnabled(boolean enable);

    boolean save(in WifiConfiguration config, IWifiActionCallback listener);

    boolean connectById(int id, IWifiActionCallback listener);

    boolean disconnect(IWifiActionCallback listener);

    boolean forget(int id, IWifiActionCallback listener);
}
