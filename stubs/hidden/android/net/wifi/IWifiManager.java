// Compile-only declaration of the platform's hidden android.net.wifi.IWifiManager, holding the
// overloads of several API levels that WifiManagerHost's backends call. It is kept out of the
// build output: at run time the device's interface (android-all's under Robolectric) is loaded.
// Overloads that API 35 still has are declared as there, return type included.
package android.net.wifi;

import android.net.DhcpInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.WorkSource;

import java.util.List;

public interface IWifiManager extends IInterface {

    abstract class Stub extends Binder implements IWifiManager {

        /**
         * Always throws here, whereas the platform's generated Stub returns the binder's local
         * interface or a proxy over it.
         */
        public static IWifiManager asInterface(IBinder binder) {
            throw new UnsupportedOperationException("compile-only declaration");
        }
    }

    /**
     * The platform's AIDL methods all declare RemoteException; those here without a throws clause
     * let callers skip catching it at compile time.
     */
    List getConfiguredNetworks();

    List getPrivilegedConfiguredNetworks();

    WifiConfiguration getWifiApConfiguration() throws RemoteException;

    int getWifiEnabledState() throws RemoteException;

    int getWifiApEnabledState() throws RemoteException;

    String[] getFactoryMacAddresses() throws RemoteException;

    List getScanResults(String callingPackage);

    void startScan(ScanSettings requested, WorkSource workSource);

    void startScan(ScanSettings requested, WorkSource workSource, String packageName);

    boolean startScan(String packageName);

    boolean startScan(String packageName, String featureId);

    WifiInfo getConnectionInfo();

    WifiInfo getConnectionInfo(String callingPackage);

    WifiInfo getConnectionInfo(String callingPackage, String callingFeatureId);

    DhcpInfo getDhcpInfo();

    DhcpInfo getDhcpInfo(String packageName);

    boolean setWifiEnabled(boolean enable);

    boolean setWifiEnabled(String packageName, boolean enable);

    int addOrUpdateNetwork(WifiConfiguration config);

    int addOrUpdateNetwork(WifiConfiguration config, String packageName);

    boolean saveConfiguration();

    boolean enableNetwork(int netId, boolean disableOthers);

    boolean enableNetwork(int netId, boolean disableOthers, String packageName);

    void disconnect();

    boolean removeNetwork(int netId);

    boolean removeNetwork(int netId, String packageName);

    void setWifiApConfiguration(WifiConfiguration wifiConfig);

    boolean setWifiApConfiguration(WifiConfiguration wifiConfig, String packageName);

    void setWifiApEnabled(WifiConfiguration wifiConfig, boolean enable);

    boolean startSoftAp(WifiConfiguration wifiConfig);

    boolean startSoftAp(WifiConfiguration wifiConfig, String packageName);

    boolean stopSoftAp();

    void registerScanResultsCallback(IScanResultsCallback callback) throws RemoteException;

    void unregisterScanResultsCallback(IScanResultsCallback callback) throws RemoteException;

    void connect(WifiConfiguration config, int netId, IBinder binder, IActionListener listener,
            int callbackIdentifier);

    void connect(WifiConfiguration config, int netId, IActionListener listener);

    void connect(WifiConfiguration config, int netId, IActionListener listener,
            String packageName);

    void connect(WifiConfiguration config, int netId, IActionListener listener,
            String packageName, Bundle extras);

    void save(WifiConfiguration config, IBinder binder, IActionListener listener,
            int callbackIdentifier);

    void save(WifiConfiguration config, IActionListener listener);

    void save(WifiConfiguration config, IActionListener listener, String packageName);

    void forget(int netId, IBinder binder, IActionListener listener, int callbackIdentifier);

    void forget(int netId, IActionListener listener);
}
