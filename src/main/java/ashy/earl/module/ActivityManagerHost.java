/*
 * Bridges broadcast receivers between the other modules and the platform's activity manager.
 * registerReceiver wraps each IShellIntentReceiver in an IIntentReceiver stub that forwards every
 * delivery, records the wrapper under the receiver's binder, and registers it. unregisterReceiver
 * finds the wrapper again through that binder. The module returns no binder of its own.
 */
package ashy.earl.module;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IApplicationThread;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import ashy.earl.valberen.module.IShellIntentReceiver;
import ashy.earl.valberen.module.util.MethodCache;

import java.util.HashMap;
import java.util.Map;

// Registers broadcast receivers for the other modules with the platform's activity manager
class ActivityManagerHost extends BaseService {

    /**
     * Keyed by the receiver's binder rather than its proxy object, so another proxy of the same
     * receiver finds the entry; guarded by its own lock.
     */
    private final Map<IBinder, IIntentReceiver> receivers = new HashMap<>();

    // Below API 26 registerReceiver has no flags argument
    private final MethodCache registerReceiverCache = new MethodCache(IActivityManager.class,
            "registerReceiver", IApplicationThread.class, String.class, IIntentReceiver.class,
            IntentFilter.class, String.class, int.class);

    ActivityManagerHost() {
        super("activity");
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Below API 26 the call goes through reflection with six arguments and drops flags. Otherwise
     * the seven-argument method is called directly. Either way the adapter is recorded before
     * registration.
     */
    Intent registerReceiver(IApplicationThread caller, String callerPackage,
            final IShellIntentReceiver receiver, IntentFilter filter, String requiredPermission,
            int userId, int flags) throws RemoteException {
        final IIntentReceiver.Stub adapter = new IIntentReceiver.Stub() {

            @Override
            public void performReceive(Intent intent, int resultCode, String data, Bundle extras,
                    boolean ordered, boolean sticky, int sendingUser) throws RemoteException {
                receiver.performReceive(intent, resultCode, data, extras, ordered, sticky,
                        sendingUser);
            }
        };
        synchronized (receivers) {
            receivers.put(receiver.asBinder(), adapter);
        }
        final IActivityManager activityManager = ActivityManagerNative.getDefault();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return (Intent) registerReceiverCache.invoke(activityManager, caller, callerPackage,
                    adapter, filter, requiredPermission, userId);
        }
        return activityManager.registerReceiver(caller, callerPackage, adapter, filter,
                requiredPermission, userId, flags);
    }

    /**
     * A receiver that was never registered or was already removed has no entry, so the method does
     * nothing. The remote call runs outside the lock.
     */
    void unregisterReceiver(IShellIntentReceiver receiver) throws RemoteException {
        final IIntentReceiver adapter;
        synchronized (receivers) {
            adapter = receivers.remove(receiver.asBinder());
        }
        if (adapter != null) {
            ActivityManagerNative.getDefault().unregisterReceiver(adapter);
        }
    }
}
