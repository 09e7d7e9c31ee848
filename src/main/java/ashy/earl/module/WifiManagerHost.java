/*
 * Exposes the platform wifi service through its own binder interface, adapting each call to the
 * IWifiManager signatures of the running SDK level and recording who made it. The constructor
 * picks one backend from a chain of subclasses. Each subclass overrides only the calls whose
 * signatures differ at its level and inherits the rest, and the root returns placeholder results.
 * Calls arriving on serviceStub go to the host methods, which call the backend, then read the
 * caller's pid and uid, record the call under "wifi" and optionally log it. Scan notifications
 * reach one registered listener, through either a scan-results broadcast or a callback registered
 * with the service, depending on the backend.
 */
package ashy.earl.module;

import android.app.ActivityThread;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ParceledListSlice;
import android.net.DhcpInfo;
import android.net.wifi.IActionListener;
import android.net.wifi.IScanResultsCallback;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanSettings;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import ashy.earl.valberen.module.IShellIntentReceiver;
import ashy.earl.valberen.module.IShellScanResultsCallback;
import ashy.earl.valberen.module.IShellWifiManager;
import ashy.earl.valberen.module.IWifiActionCallback;
import ashy.earl.valberen.module.WifiStateNames;
import ashy.earl.valberen.module.util.MethodCache;

import dispatch.EventPublishers;
import events.EventFactory;
import events.MethodArgs;
import events.PayloadCompleteMethod;
import events.PayloadCompleteParams;
import publish.EventPublisher;

import java.util.Arrays;
import java.util.List;

class WifiManagerHost extends BaseService {

    /**
     * Listener that a backend notifies when new scan results are reported. Each backend holds at
     * most one at a time, because a second non-null registration is ignored while one is already
     * set.
     */
    public interface ScanResultsListener {

        void onScanResultsAvailable();
    }

    /**
     * Calls getList reflectively on a list-slice object whose concrete class is only resolved at
     * run time. The method is bound to the class of the first object passed in, so every later
     * call must pass an instance of that same class.
     */
    private static class ListExtractor {

        private MethodCache getListMethod = null;

        public List toList(Object parceledList) {
            if (getListMethod == null) {
                getListMethod = new MethodCache(parceledList.getClass(), "getList");
            }
            // The result is returned unchecked as a raw List. Callers in this file pass only
            // non-null objects, since a null on the first call would fail at getClass.
            return (List) getListMethod.invoke(parceledList);
        }
    }

    /**
     * Root backend, used below SDK 21 and as the fallback for every call a subclass does not
     * override. Its queries return null, -1 or 0 and its actions return false, all without
     * contacting the service.
     */
    private static class WifiManagerBase {

        /**
         * Resolved once per backend instance, at construction. If no "wifi" service is registered,
         * getService yields null and asInterface turns that null into a null field.
         */
        final IWifiManager wifiService
                = IWifiManager.Stub.asInterface(ServiceManager.getService("wifi"));

        public List getConfiguredNetworks() {
            return null;
        }

        public WifiConfiguration getWifiApConfiguration() throws RemoteException {
            return null;
        }

        public int getWifiEnabledState() throws RemoteException {
            return -1;
        }

        public int getWifiApEnabledState() throws RemoteException {
            return 0;
        }

        public List getScanResults() {
            return null;
        }

        public boolean startScan() {
            return false;
        }

        public WifiInfo getConnectionInfo() {
            return null;
        }

        public DhcpInfo getDhcpInfo() {
            return null;
        }

        public List getPrivilegedConfiguredNetworks() {
            return null;
        }

        public String[] getFactoryMacAddresses() throws RemoteException {
            return null;
        }

        public boolean setWifiEnabled(boolean enable) {
            return false;
        }

        public boolean save(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
            return false;
        }

        public boolean setWifiApConfiguration(WifiConfiguration config) {
            return false;
        }

        public boolean setWifiApEnabled(WifiConfiguration config, boolean enable) {
            return false;
        }

        public boolean connect(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
            return false;
        }

        public boolean connectById(int id, IWifiActionCallback listener) throws RemoteException {
            return false;
        }

        public boolean disconnect(IWifiActionCallback listener) throws RemoteException {
            return false;
        }

        public boolean forget(int id, IWifiActionCallback listener) throws RemoteException {
            return false;
        }

        public boolean removeNetwork(int id) {
            return false;
        }

        /**
         * Returns false, meaning no listener was attached. The overriding backends return true
         * whether or not they changed the registration.
         */
        public boolean setupScanResultsCallback(ScanResultsListener scanCallback) throws RemoteException {
            return false;
        }
    }

    /**
     * Forwards calls to the oldest IWifiManager signatures and delivers scan notifications through
     * the scan-results broadcast. Each action method runs the service calls and then reports
     * onSuccess. On any throwable it instead reports FAILURE_INTERNAL_ERROR and rethrows, so a
     * caller with a listener gets both the failure callback and the exception. It declares no
     * abstract methods and is only instantiated through its subclasses.
     */
    private abstract static class WifiManagerLegacy extends WifiManagerBase {

        /**
         * Shared, stateless bridge from a published payload-complete event back to a backend. The
         * event carries the target backend as obj and the broadcast Intent as arg1, and call
         * unpacks both into handleScanResults.
         */
        private static final PayloadCompleteMethod scanReceiver = new PayloadCompleteMethod(
                WifiManagerLegacy.class, "onReceive") {

            @Override
            public Object invoke(Object obj, MethodArgs args) {
                return call((WifiManagerLegacy) obj, (PayloadCompleteParams) args);
            }

            public Void call(WifiManagerLegacy receiver, PayloadCompleteParams params) {
                receiver.handleScanResults((Intent) params.arg1);
                return null;
            }
        };

        /**
         * Publisher through which performReceive hands each broadcast delivery to scanReceiver,
         * instead of calling the listener directly.
         */
        private final EventPublisher dispatcher = EventPublishers.create();
        /**
         * Looked up from ModuleManager when the backend is constructed, so the "activity" module
         * has to be available first. It is used only to register and unregister broadcastListener.
         */
        private final ActivityManagerHost activityManager
                = (ActivityManagerHost) ModuleManager.get().getLocalModule("activity");

        /**
         * Guarded by this backend's monitor. It is set and cleared only by
         * setupScanResultsCallback and read by handleScanResults. V30 declares its own field of
         * the same name, so in V30 and later this one stays null.
         */
        private ScanResultsListener scanCallback = null;

        private void handleScanResults(Intent intent) {
            if (intent == null) {
                return;
            }

            // Logs false when the intent carries no resultsUpdated extra.
            L.log("wifi", "onReceive, update: "
                    + intent.getBooleanExtra("resultsUpdated", false));

            // Takes a snapshot under the lock and invokes the listener outside it. This way a
            // listener that calls back into setupScanResultsCallback does not block on this
            // monitor, and a concurrent clear cannot null the reference between the check and the
            // call.
            final ScanResultsListener callback;
            synchronized (this) {
                callback = scanCallback;
            }

            if (callback == null) {
                return;
            }

            callback.onScanResultsAvailable();
        }

        /**
         * Once registered with the activity module, receives the scan-results broadcast. Every
         * delivery is turned into a payload-complete event for this backend, whatever its
         * resultCode, extras or sticky flag.
         */
        private final IShellIntentReceiver.Stub broadcastListener = new IShellIntentReceiver.Stub() {

            @Override
            public void performReceive(Intent intent, int resultCode, String data, Bundle extras,
                    boolean ordered, boolean sticky, int sendingUser) {
                dispatcher.publish(EventFactory.payloadComplete(scanReceiver,
                        WifiManagerLegacy.this, intent));
            }
        };

        @Override
        public List getConfiguredNetworks() {
            return wifiService.getConfiguredNetworks();
        }

        @Override
        public WifiConfiguration getWifiApConfiguration() throws RemoteException {
            return wifiService.getWifiApConfiguration();
        }

        @Override
        public int getWifiEnabledState() throws RemoteException {
            return wifiService.getWifiEnabledState();
        }

        @Override
        public int getWifiApEnabledState() throws RemoteException {
            return wifiService.getWifiApEnabledState();
        }

        @Override
        public WifiInfo getConnectionInfo() {
            return wifiService.getConnectionInfo();
        }

        @Override
        public DhcpInfo getDhcpInfo() {
            return wifiService.getDhcpInfo();
        }

        @Override
        public boolean setWifiEnabled(boolean enable) {
            return wifiService.setWifiEnabled(enable);
        }

        @Override
        public boolean save(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
            try {
                wifiService.addOrUpdateNetwork(config);
                wifiService.saveConfiguration();
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                // Precise rethrow: the try body can only throw RemoteException or unchecked types,
                // so rethrowing the caught Throwable compiles under the declared throws
                // RemoteException.
                throw t;
            }
            return true;
        }

        @Override
        public boolean setWifiApConfiguration(WifiConfiguration config) {
            // Reports true whenever this call returns normally. The service's own outcome is not
            // consulted.
            wifiService.setWifiApConfiguration(config);
            return true;
        }

        @Override
        public boolean setWifiApEnabled(WifiConfiguration config, boolean enable) {
            wifiService.setWifiApEnabled(config, enable);
            return true;
        }

        @Override
        public boolean connect(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
            try {
                // The id the service assigns to config, or keeps for it, is the one enableNetwork
                // acts on two steps later, so the add has to come first.
                int result = wifiService.addOrUpdateNetwork(config);
                wifiService.saveConfiguration();
                wifiService.enableNetwork(result, true);
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean connectById(int id, IWifiActionCallback listener) throws RemoteException {
            try {
                // Only enables the given id. Nothing is added or saved, so id must name a network
                // the service already holds.
                wifiService.enableNetwork(id, true);
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {

                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean disconnect(IWifiActionCallback listener) throws RemoteException {
            try {
                wifiService.disconnect();
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {

                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean forget(int id, IWifiActionCallback listener) throws RemoteException {
            try {
                // The boolean from removeNetwork is ignored, so forget reports onSuccess and
                // returns true whenever no exception occurs. The removeNetwork method below
                // returns the service's answer instead.
                wifiService.removeNetwork(id);
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean removeNetwork(int id) {
            return wifiService.removeNetwork(id);
        }

        @Override
        public boolean setupScanResultsCallback(ScanResultsListener callback) throws RemoteException {
            synchronized (this) {
                if (callback == null) {
                    if (scanCallback == null) {
                        return true;
                    }
                    // The field is cleared before unregistering, so a broadcast already in flight
                    // finds no listener and returns early in handleScanResults.
                    scanCallback = null;
                    activityManager.unregisterReceiver(broadcastListener);
                } else {
                    if (scanCallback != null) {
                        return true;
                    }
                    scanCallback = callback;
                    // The platform's scan-results-available broadcast action.
                    final IntentFilter intentFilter = new IntentFilter(
                            "android.net.wifi.SCAN_RESULTS");

                    // Registers with the current process's application thread and the fixed
                    // package name. The trailing null, 0 and 0 arguments are passed through as
                    // they are.
                    activityManager.registerReceiver(ActivityThread.currentActivityThread()
                            .getApplicationThread(), "com.example.valberen",
                            broadcastListener, intentFilter, null, 0, 0);
                }
            }
            return true;
        }
    }

    /**
     * From SDK 21 onward, adds scan results, scan start and the privileged configured-network
     * query. Each of these passes the fixed package name or scan settings.
     */
    private static class WifiManagerV21 extends WifiManagerLegacy {

        @Override
        public List getScanResults() {
            return wifiService.getScanResults("com.example.valberen");
        }

        @Override
        public boolean startScan() {
            // The null is cast to ScanSettings so the call resolves to the overload taking that
            // type. The service's outcome is not returned, so this reports true whenever the call
            // completes.
            wifiService.startScan((ScanSettings) null, null);
            return true;
        }

        @Override
        public List getPrivilegedConfiguredNetworks() {
            return wifiService.getPrivilegedConfiguredNetworks();
        }
    }

    /**
     * At SDK 26 the configured-network queries return list slices, and setWifiEnabled and
     * startScan take the package name.
     */
    private static class WifiManagerV26 extends WifiManagerV21 {

        /**
         * Looked up once per backend by method name with no parameter types, and invoked
         * reflectively on wifiService. Its result is cast to ParceledListSlice before being
         * unwrapped.
         */
        private final MethodCache privilegedNetworksCache = new MethodCache(
                IWifiManager.class, "getPrivilegedConfiguredNetworks");
        private final MethodCache configuredNetworksCache = new MethodCache(
                IWifiManager.class, "getConfiguredNetworks");

        @Override
        public List getConfiguredNetworks() {
            final ParceledListSlice slice
                    = (ParceledListSlice) configuredNetworksCache.invoke(wifiService);
            // A null slice yields null rather than an empty list, and the host passes that null on
            // to its caller.
            return slice == null ? null : slice.getList();
        }

        @Override
        public List getPrivilegedConfiguredNetworks() {
            final ParceledListSlice slice
                    = (ParceledListSlice) privilegedNetworksCache.invoke(wifiService);
            return slice == null ? null : slice.getList();
        }

        @Override
        public boolean setWifiEnabled(boolean enable) {
            return wifiService.setWifiEnabled("com.example.valberen", enable);
        }

        @Override
        public boolean startScan() {
            wifiService.startScan(null, null, "com.example.valberen");
            return true;
        }
    }

    /**
     * At SDK 27 getConnectionInfo takes the package name. Everything else is inherited from V26.
     */
    private static class WifiManagerV27 extends WifiManagerV26 {

        @Override
        public WifiInfo getConnectionInfo() {
            return wifiService.getConnectionInfo("com.example.valberen");
        }
    }

    /**
     * Extends V28, which is declared below, and overrides only the two configured-network queries,
     * which at this level take the package name.
     */
    private static class WifiManagerV29 extends WifiManagerV28 {

        /**
         * The String.class parameter type selects the single-argument overload, so the package
         * name is the only argument passed.
         */
        private final MethodCache privilegedNetworksByPackageCache = new MethodCache(
                IWifiManager.class, "getPrivilegedConfiguredNetworks", String.class);
        private final MethodCache configuredNetworksByPackageCache = new MethodCache(
                IWifiManager.class, "getConfiguredNetworks", String.class);

        @Override
        public List getConfiguredNetworks() {
            final ParceledListSlice slice = (ParceledListSlice) configuredNetworksByPackageCache
                    .invoke(wifiService, "com.example.valberen");
            return slice == null ? null : slice.getList();
        }

        @Override
        public List getPrivilegedConfiguredNetworks() {
            final ParceledListSlice slice = (ParceledListSlice) privilegedNetworksByPackageCache
                    .invoke(wifiService, "com.example.valberen");
            return slice == null ? null : slice.getList();
        }
    }

    /**
     * At SDK 28 add, enable and remove take the package name, and save no longer calls
     * saveConfiguration. The soft AP is started and stopped through startSoftAp and stopSoftAp,
     * and startScan returns the service's own boolean.
     */
    private static class WifiManagerV28 extends WifiManagerV27 {

        /**
         * The package-name variant of disconnect is reached reflectively, through this cached
         * lookup.
         */
        private final MethodCache disconnectCache = new MethodCache(
                IWifiManager.class, "disconnect", String.class);

        /**
         * Unlike the legacy path, no separate saveConfiguration call follows addOrUpdateNetwork.
         */
        @Override
        public boolean save(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
            try {
                wifiService.addOrUpdateNetwork(config, "com.example.valberen");
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean connect(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
            try {
                // Add comes before enable for the same reason as the legacy connect: the returned
                // id is what gets enabled.
                int result = wifiService.addOrUpdateNetwork(config, "com.example.valberen");
                wifiService.enableNetwork(result, true, "com.example.valberen");
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean connectById(int id, IWifiActionCallback listener) throws RemoteException {
            try {
                wifiService.enableNetwork(id, true, "com.example.valberen");
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean disconnect(IWifiActionCallback listener) throws RemoteException {
            try {
                disconnectCache.invoke(wifiService, "com.example.valberen");
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean forget(int id, IWifiActionCallback listener) throws RemoteException {
            try {
                wifiService.removeNetwork(id, "com.example.valberen");
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Throwable t) {
                if (listener != null) {
                    listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
                }
                throw t;
            }
            return true;
        }

        @Override
        public boolean removeNetwork(int id) {
            return wifiService.removeNetwork(id, "com.example.valberen");
        }

        @Override
        public boolean setWifiApConfiguration(WifiConfiguration config) {
            return wifiService.setWifiApConfiguration(config, "com.example.valberen");
        }

        @Override
        public boolean setWifiApEnabled(WifiConfiguration config, boolean enable) {
            // When enable is true, the soft AP is started with config. When it is false,
            // stopSoftAp is called and config is not used.
            return enable ? wifiService.startSoftAp(config) : wifiService.stopSoftAp();
        }

        @Override
        public boolean startScan() {
            return wifiService.startScan("com.example.valberen");
        }
    }

    /**
     * Switches save, connect and forget to callback-based service calls, which report their
     * outcome later through an ActionAdapter. It also replaces the scan broadcast with a
     * scan-results callback registered on the service. The two-string queries receive the package
     * name plus a null second argument. disconnect and connectById are inherited from V28 and
     * still report synchronously.
     */
    private static class WifiManagerV30 extends WifiManagerV29 {

        private final MethodCache privilegedNetworksByFeatureCache = new MethodCache(
                IWifiManager.class, "getPrivilegedConfiguredNetworks",
                String.class, String.class);
        private final MethodCache configuredNetworksByFeatureCache = new MethodCache(
                IWifiManager.class, "getConfiguredNetworks",
                String.class, String.class);

        /**
         * Protected so that V35 can reuse the same lookup and unwrap the result differently.
         */
        protected final MethodCache scanResultsCache = new MethodCache(
                IWifiManager.class, "getScanResults", String.class, String.class);

        protected final ListExtractor listExtractor = new ListExtractor();

        /**
         * Shadows the legacy field of the same name. From V30 onward the listener lives here,
         * guarded by this backend's monitor.
         */
        private ScanResultsListener scanCallback = null;

        /**
         * A single stub instance, so that register and unregister hand the service the same binder
         * object.
         */
        private final IScanResultsCallback.Stub scanResultsCallback
                = new IScanResultsCallback.Stub() {

            @Override
            public void onScanResultsAvailable() {
                final ScanResultsListener callback;
                // The same snapshot-then-call pattern as the broadcast path: the listener is read
                // under the lock and notified outside it.
                synchronized (WifiManagerV30.this) {
                    callback = scanCallback;
                }
                if (callback != null) {
                    callback.onScanResultsAvailable();
                }
            }
        };

        /**
         * Follows the same idempotent rules as the legacy version. The service call runs before
         * the field changes, so if register or unregister throws, the field keeps its old value
         * and the call can be retried.
         */
        @Override
        public boolean setupScanResultsCallback(ScanResultsListener callback) throws RemoteException {
            synchronized (WifiManagerV30.this) {
                if (callback == null && scanCallback != null) {
                    wifiService.unregisterScanResultsCallback(scanResultsCallback);
                    scanCallback = null;
                } else if (callback != null && scanCallback == null) {
                    wifiService.registerScanResultsCallback(scanResultsCallback);
                    scanCallback = callback;
                }
            }
            return true;
        }

        @Override
        public List getScanResults() {
            // The result is cast straight to List. V35 overrides this to unwrap a slice instead.
            return (List) scanResultsCache.invoke(wifiService, "com.example.valberen", null);
        }

        @Override
        public boolean startScan() {
            return wifiService.startScan("com.example.valberen", null);
        }

        @Override
        public List getConfiguredNetworks() {
            final Object result = configuredNetworksByFeatureCache.invoke(
                    wifiService, "com.example.valberen", null);
            // Goes through ListExtractor because the returned object's class is only resolved at
            // run time.
            return result != null ? listExtractor.toList(result) : null;
        }

        @Override
        public WifiInfo getConnectionInfo() {
            return wifiService.getConnectionInfo("com.example.valberen", "");
        }

        @Override
        public List getPrivilegedConfiguredNetworks() {
            final Object result = privilegedNetworksByFeatureCache.invoke(
                    wifiService, "com.example.valberen", null);
            return result != null ? listExtractor.toList(result) : null;
        }

        @Override
        public String[] getFactoryMacAddresses() throws RemoteException {
            return wifiService.getFactoryMacAddresses();
        }

        /**
         * Returns true as soon as the request is sent. The outcome arrives later through
         * ActionAdapter, and with a null listener nothing reports it. A fresh Binder is passed
         * with each call, along with 0 as the last argument.
         */
        @Override
        public boolean save(WifiConfiguration config, IWifiActionCallback listener) {
            wifiService.save(config, new Binder(), listener == null ? null
                    : new WifiManagerV31.ActionAdapter(listener), 0);
            return true;
        }

        @Override
        public boolean connect(WifiConfiguration config, IWifiActionCallback listener) {
            // INVALID_NETWORK_ID makes the service take the network from config rather than from
            // an id.
            wifiService.connect(config, WifiConfiguration.INVALID_NETWORK_ID, new Binder(), listener == null ? null
                    : new WifiManagerV31.ActionAdapter(listener), 0);
            return true;
        }

        @Override
        public boolean forget(int id, IWifiActionCallback listener) {
            wifiService.forget(id, new Binder(), listener == null ? null
                    : new WifiManagerV31.ActionAdapter(listener), 0);
            return true;
        }
    }

    /**
     * At SDK 31 the action calls drop the Binder and int arguments, getDhcpInfo and startSoftAp
     * take the package name, and the configured-network query gains a boolean argument.
     */
    private static class WifiManagerV31 extends WifiManagerV30 {

        private final MethodCache privilegedNetworksByFeatureCache = new MethodCache(
                IWifiManager.class, "getPrivilegedConfiguredNetworks",
                String.class, String.class);
        private final MethodCache configuredNetworksCallerOnlyCache = new MethodCache(
                IWifiManager.class, "getConfiguredNetworks",
                String.class, String.class, boolean.class);

        /**
         * Adapts the platform IActionListener to the caller's IWifiActionCallback, passing reason
         * codes through unchanged. A RemoteException while reaching the caller is swallowed, so a
         * caller that can no longer be reached does not surface as an exception inside the
         * service's callback.
         */
        protected static class ActionAdapter extends IActionListener.Stub {

            private final IWifiActionCallback listener;

            protected ActionAdapter(IWifiActionCallback listener) {
                this.listener = listener;
            }

            @Override
            public void onFailure(int reason) {
                try {
                    listener.onFailure(reason);
                } catch (RemoteException e) {
                    // ignored
                }
            }

            @Override
            public void onSuccess() {
                try {
                    listener.onSuccess();
                } catch (RemoteException e) {
                    // ignored
                }
            }
        }

        @Override
        public List getConfiguredNetworks() {
            // The second argument is null, as in the other two-string calls, and the third is
            // false.
            final Object result = configuredNetworksCallerOnlyCache.invoke(
                    wifiService, "com.example.valberen", null, false);
            return result != null ? listExtractor.toList(result) : null;
        }

        @Override
        public List getPrivilegedConfiguredNetworks() {
            final Object result = privilegedNetworksByFeatureCache.invoke(
                    wifiService, "com.example.valberen", null);
            return result != null ? listExtractor.toList(result) : null;
        }

        @Override
        public DhcpInfo getDhcpInfo() {
            return wifiService.getDhcpInfo("com.example.valberen");
        }

        @Override
        public boolean setWifiApEnabled(WifiConfiguration config, boolean enable) {
            return enable ? wifiService.startSoftAp(config, "com.example.valberen")
                    : wifiService.stopSoftAp();
        }

        @Override
        public boolean connect(WifiConfiguration config, IWifiActionCallback listener) {
            wifiService.connect(config, WifiConfiguration.INVALID_NETWORK_ID, listener == null ? null
                    : new ActionAdapter(listener));
            return true;
        }

        @Override
        public boolean forget(int id, IWifiActionCallback listener) {
            wifiService.forget(id, listener == null ? null
                    : new ActionAdapter(listener));
            return true;
        }

        @Override
        public boolean save(WifiConfiguration config, IWifiActionCallback listener) {
            wifiService.save(config, listener == null ? null
                    : new ActionAdapter(listener));
            return true;
        }
    }

    /**
     * At SDK 33 the privileged query takes a Bundle, and connect and save take the package name.
     */
    private static class WifiManagerV33 extends WifiManagerV31 {

        private final MethodCache privilegedNetworksBundleCache = new MethodCache(
                IWifiManager.class, "getPrivilegedConfiguredNetworks",
                String.class, String.class, Bundle.class);

        @Override
        public List getPrivilegedConfiguredNetworks() {
            // A new empty Bundle is created for each call.
            final Object result = privilegedNetworksBundleCache.invoke(
                    wifiService, "com.example.valberen", null, new Bundle());
            return result != null ? listExtractor.toList(result) : null;
        }

        @Override
        public boolean connect(WifiConfiguration config, IWifiActionCallback listener) {
            wifiService.connect(config, WifiConfiguration.INVALID_NETWORK_ID, listener == null ? null
                    : new ActionAdapter(listener), "com.example.valberen");
            return true;
        }

        @Override
        public boolean save(WifiConfiguration config, IWifiActionCallback listener) {
            wifiService.save(config, listener == null ? null
                    : new ActionAdapter(listener), "com.example.valberen");
            return true;
        }
    }

    /**
     * At SDK 35 scan results come back as a slice that ListExtractor unwraps, and connect also
     * takes a Bundle.
     */
    private static class WifiManagerV35 extends WifiManagerV33 {

        @Override
        public List getScanResults() {
            final Object result = scanResultsCache.invoke(
                    wifiService, "com.example.valberen", null);
            return result != null ? listExtractor.toList(result) : null;
        }

        @Override
        public boolean connect(WifiConfiguration config, IWifiActionCallback listener) {
            wifiService.connect(config, WifiConfiguration.INVALID_NETWORK_ID, listener == null ? null
                    : new ActionAdapter(listener), "com.example.valberen", new Bundle());
            return true;
        }
    }

    /**
     * The binder face of this module. Each method forwards to the host method of the same name, so
     * every entry point goes through the same recording and logging.
     */
    private final IShellWifiManager.Stub serviceStub
            = new IShellWifiManager.Stub() {

        @Override
        public WifiInfo getConnectionInfo() {
            return WifiManagerHost.this.getConnectionInfo();
        }

        @Override
        public List getConfiguredNetworks() {
            return WifiManagerHost.this.getConfiguredNetworks();
        }

        @Override
        public WifiConfiguration getWifiApConfiguration() throws RemoteException {
            return WifiManagerHost.this.getWifiApConfiguration();
        }

        @Override
        public int getWifiApEnabledState() throws RemoteException {
            return WifiManagerHost.this.getWifiApEnabledState();
        }

        @Override
        public String[] getFactoryMacAddresses() throws RemoteException {
            return WifiManagerHost.this.getFactoryMacAddresses();
        }

        @Override
        public List getPrivilegedConfiguredNetworks() {
            return WifiManagerHost.this.getPrivilegedConfiguredNetworks();
        }

        @Override
        public boolean connect(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
            return WifiManagerHost.this.connect(config, listener);
        }

        @Override
        public boolean setWifiApConfiguration(WifiConfiguration config) {
            return WifiManagerHost.this.setWifiApConfiguration(config);
        }

        @Override
        public boolean removeNetwork(int id) {
            return WifiManagerHost.this.removeNetwork(id);
        }

        @Override
        public boolean setWifiApEnabled(WifiConfiguration config, boolean enable) {
            return WifiManagerHost.this.setWifiApEnabled(config, enable);
        }

        @Override
        public int getWifiEnabledState() throws RemoteException {
            return WifiManagerHost.this.getWifiEnabledState();
        }

        @Override
        public List getScanResults() {
            return WifiManagerHost.this.getScanResults();
        }

        @Override
        public boolean startScan() {
            return WifiManagerHost.this.startScan();
        }

        @Override
        public DhcpInfo getDhcpInfo() {
            return WifiManagerHost.this.getDhcpInfo();
        }

        @Override
        public void setupScanResultsCallback(final IShellScanResultsCallback callback)
                throws RemoteException {
            // Each call wraps the remote callback in a new lambda that swallows RemoteException.
            // Because the backend keeps the first listener it receives, passing a different
            // callback while one is set leaves the old one in place. A null call is needed first
            // to clear it.
            WifiManagerHost.this.setupScanResultsCallback(callback == null ? null : () -> {
                try {
                    callback.onScanResultsAvailable();
                } catch (RemoteException e) {
                    // ignored
                }
            });
        }

        @Override
        public boolean setWifiEnabled(boolean enable) {
            return WifiManagerHost.this.setWifiEnabled(enable);
        }

        @Override
        public boolean save(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
            return WifiManagerHost.this.save(config, listener);
        }

        @Override
        public boolean connectById(int id, IWifiActionCallback listener) throws RemoteException {
            return WifiManagerHost.this.connectById(id, listener);
        }

        @Override
        public boolean disconnect(IWifiActionCallback listener) throws RemoteException {
            return WifiManagerHost.this.disconnect(listener);
        }

        @Override
        public boolean forget(int id, IWifiActionCallback listener) throws RemoteException {
            return WifiManagerHost.this.forget(id, listener);
        }

        @Override
        public String toString() {
            // Identifies the stub by the inherited name field and its identity hash in hex.
            return WifiManagerHost.this.name + '@' + Integer.toHexString(hashCode());
        }
    };

    /**
     * Chosen once in the constructor and never replaced, so this host keeps the same set of
     * signatures for its whole lifetime.
     */
    private final WifiManagerBase backend;

    WifiManagerHost() {
        super("wifi");
        // Pick the implementation matching the platform's IWifiManager signatures
        int sdkInt = Build.VERSION.SDK_INT;
        // The checks run from newest to oldest, so each level gets the highest backend not above
        // it. For example, SDK 32 fails the 33 check and matches 31, getting WifiManagerV31. SDK
        // 34 gets V33, and SDK 20 or lower gets the placeholder root.
        if (sdkInt >= 35) {
            backend = new WifiManagerV35();
        } else if (sdkInt >= 33) {
            backend = new WifiManagerV33();
        } else if (sdkInt >= 31) {
            backend = new WifiManagerV31();
        } else if (sdkInt >= 30) {
            backend = new WifiManagerV30();
        } else if (sdkInt >= 29) {
            backend = new WifiManagerV29();
        } else if (sdkInt >= 28) {
            backend = new WifiManagerV28();
        } else if (sdkInt >= 27) {
            backend = new WifiManagerV27();
        } else if (sdkInt >= 26) {
            backend = new WifiManagerV26();
        } else if (sdkInt >= 21) {
            backend = new WifiManagerV21();
        } else {
            backend = new WifiManagerBase();
        }
    }

    /**
     * Hands out serviceStub, the only binder callers receive from this module.
     */
    @Override
    public IBinder asBinder() {
        return serviceStub;
    }

    /**
     * The backend runs first and the caller's pid, uid and process name are read afterwards, so a
     * call that throws is neither recorded nor logged. Every host method below follows the same
     * order.
     */
    List getConfiguredNetworks() {
        final List result = backend.getConfiguredNetworks();
        // These ids describe the incoming binder transaction being served. Outside a binder call
        // they report this process's own ids.
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        // Recorded under the group "wifi", using this method's name as the key.
        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getConfiguredNetworks");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getConfiguredNetworks by %s[%d], result: %s", "wifi", pn, pid,
                    result);
        }
        return result;
    }

    WifiConfiguration getWifiApConfiguration() throws RemoteException {
        // Below SDK 21 this is always null. Every forwarding backend asks the service without a
        // package name.
        final WifiConfiguration result = backend.getWifiApConfiguration();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getWifiApConfiguration");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getWifiApConfiguration by %s[%d], rst: %s",
                    "wifi", pn, pid, result);
        }
        return result;
    }

    int getWifiEnabledState() throws RemoteException {
        // The raw int goes back to the caller, and only the log turns it into text through
        // WifiStateNames.
        final int result = backend.getWifiEnabledState();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getWifiEnabledState");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getWifiEnabledState by %s[%d], rst: %s",
                    "wifi", pn, pid, WifiStateNames.wifiStateToString(result));
        }
        return result;
    }

    int getWifiApEnabledState() throws RemoteException {
        // Logged through the soft-AP variant of the state-name mapping.
        final int result = backend.getWifiApEnabledState();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getWifiApEnabledState");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getWifiApEnabledState by %s[%d], rst: %s",
                    "wifi", pn, pid, WifiStateNames.apStateToString(result));
        }
        return result;
    }

    List getScanResults() {
        // Null below SDK 21, since the root backend does not query the service.
        final List result = backend.getScanResults();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getScanResults");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getScanResults by %s[%d], rst: %s", "wifi", pn, pid, result);
        }
        return result;
    }

    boolean startScan() {
        // From V21 to V27 this is true whenever the call completes. From V28 onward it is the
        // service's own boolean.
        final boolean result = backend.startScan();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "startScan");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- startScan by %s[%d], rst: %b", "wifi", pn, pid, result);
        }
        return result;
    }

    WifiInfo getConnectionInfo() {
        // From V30 the backend also passes an empty second argument alongside the package name.
        final WifiInfo result = backend.getConnectionInfo();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getConnectionInfo");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getConnectionInfo by %s[%d], result: %s", "wifi", pn, pid,
                    result);
        }
        return result;
    }

    DhcpInfo getDhcpInfo() {
        // From V31 the package name is passed. Earlier forwarding backends call the no-argument
        // form.
        final DhcpInfo result = backend.getDhcpInfo();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getDhcpInfo");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getDhcpInfo by %s[%d], result: %s", "wifi", pn, pid, result);
        }
        return result;
    }

    List getPrivilegedConfiguredNetworks() {
        // From V26 the result is unwrapped from a list slice, and from V30 through ListExtractor.
        final List result = backend.getPrivilegedConfiguredNetworks();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getPrivilegedConfiguredNetworks");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getPrivilegedConfiguredNetworks by %s[%d], result: %s",
                    "wifi", pn, pid, result);
        }
        return result;
    }

    String[] getFactoryMacAddresses() throws RemoteException {
        // Only V30 and later query the service. Earlier backends return null, which
        // Arrays.toString logs as "null".
        final String[] result = backend.getFactoryMacAddresses();
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "getFactoryMacAddresses");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- getFactoryMacAddresses by %s[%d], rst: %s",
                    "wifi", pn, pid, Arrays.toString(result));
        }
        return result;
    }

    /**
     * The backend's boolean is logged but not returned, since the binder method is void. A null
     * callback clears the current listener on the forwarding backends.
     */
    void setupScanResultsCallback(ScanResultsListener callback) throws RemoteException {
        final boolean result = backend.setupScanResultsCallback(callback);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "setupScanResultsCallback");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- setupScanResultsCallback by %s[%d], rst: %b", "wifi", pn, pid,
                    result);
        }
    }

    boolean setWifiEnabled(boolean enable) {
        // From V26 the package name accompanies the request. Below SDK 21 this is always false.
        final boolean result = backend.setWifiEnabled(enable);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "setWifiEnabled");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- setWifiEnabled by %s[%d], rst: %b", "wifi", pn, pid, result);
        }
        return result;
    }

    boolean save(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
        // From V30 true means only that the request was sent, and completion arrives through
        // listener. Earlier backends report on listener before returning.
        final boolean result = backend.save(config, listener);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "save");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- save by %s[%d], config: %s, listener: %s, rst: %b",
                    "wifi", pn, pid, config, listener, result);
        }
        return result;
    }

    boolean setWifiApConfiguration(WifiConfiguration config) {
        // The legacy backend returns true whenever no exception occurs. From V28 the service's
        // boolean is returned.
        final boolean result = backend.setWifiApConfiguration(config);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "setWifiApConfiguration");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- setWifiApConfiguration by %s[%d], wifiConfig: %s, rst: %b",
                    "wifi", pn, pid, config, result);
        }
        return result;
    }

    boolean setWifiApEnabled(WifiConfiguration config, boolean enable) {
        // From V28, turning the AP off ignores config. From V31, config and the package name go to
        // startSoftAp.
        final boolean result = backend.setWifiApEnabled(config, enable);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "setWifiApEnabled");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- setWifiApEnabled by %s[%d], wifiConfig: %s, enable:%b, rst: %b",
                    "wifi", pn, pid, config, enable, result);
        }
        return result;
    }

    boolean connect(WifiConfiguration config, IWifiActionCallback listener) throws RemoteException {
        // Up to V29, this adds and enables the network synchronously, with a save step below SDK
        // 28. From V30 it hands config to the service's connect with an invalid id and a callback.
        final boolean result = backend.connect(config, listener);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "connect");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- connect by %s[%d], config: %s, listener: %s, rst: %b",
                    "wifi", pn, pid, config, listener, result);
        }
        return result;
    }

    boolean connectById(int id, IWifiActionCallback listener) throws RemoteException {
        // Stays on the synchronous enableNetwork path at every level from SDK 21 up.
        final boolean result = backend.connectById(id, listener);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "connectById");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- connectById by %s[%d], networkId: %d, listener: %s, rst: %b",
                    "wifi", pn, pid, id, listener, result);
        }
        return result;
    }

    boolean disconnect(IWifiActionCallback listener) throws RemoteException {
        // From V28, the package-name variant is invoked reflectively. Earlier backends call
        // disconnect directly.
        final boolean result = backend.disconnect(listener);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "disconnect");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- disconnect by %s[%d], listener: %s, rst: %b",
                    "wifi", pn, pid, listener, result);
        }
        return result;
    }

    boolean forget(int id, IWifiActionCallback listener) throws RemoteException {
        // Up to V29, the removal result is ignored and true is returned. From V30, the service's
        // forget reports through listener.
        final boolean result = backend.forget(id, listener);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "forget");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- forget by %s[%d], networkId: %d, listener: %s, rst: %b",
                    "wifi", pn, pid, id, listener, result);
        }
        return result;
    }

    boolean removeNetwork(int id) {
        // Unlike forget, this returns the service's own answer. The root backend returns false.
        final boolean result = backend.removeNetwork(id);
        final int uid = Binder.getCallingUid();
        final int pid = Binder.getCallingPid();
        final String pn = Helper.getProcessName(pid);

        ControlHost.recordApiCall(pid, uid, pn, "wifi", "removeNetwork");

        if (DEBUG) {
            L.logFormat("ValbeRenService", "%s- removeNetwork by %s[%d], netId: %d, result: %s",
                    "wifi", pn, pid, id, result);
        }
        return result;
    }
}
