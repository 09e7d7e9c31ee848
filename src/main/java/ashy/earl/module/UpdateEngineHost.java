/*
 * Exposes the platform update engine to client processes through a binder interface, forwarding
 * apply, cancel, suspend, resume and reset calls to an engine wrapper chosen once by SDK level and
 * recording each forwarded call with the caller's pid, uid and process name. Clients register
 * callbacks through bind. The host attaches its own engine callback when the first client arrives
 * and detaches it when the count returns to zero. Engine callbacks are published as method events
 * whose invoke methods call the notify methods, which broadcast to every registered client.
 */
package ashy.earl.module;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.ServiceManager;

import ashy.earl.valberen.module.ClientCallback;
import ashy.earl.valberen.module.UpdateCodeNames;
import ashy.earl.valberen.module.UpdateServiceInterface;

import dispatch.EventPublishers;

import events.EventFactory;
import events.MethodArgs;
import events.MethodParams;
import events.PayloadCompleteMethod;
import events.PayloadCompleteParams;
import events.StatusUpdateMethod;
import events.ValueConverter;

import publish.EventPublisher;

import java.util.Arrays;

public class UpdateEngineHost extends BaseService {
	/**
	 * When a client process dies, the list drops its callback and calls this hook, which releases
	 * that client's share of the binding so the engine callback can be detached; a RemoteException
	 * is only printed.
	 */
	private final RemoteCallbackList<ClientCallback> callbacks =
			new RemoteCallbackList<ClientCallback>() {
				@Override
				public void onCallbackDied(ClientCallback callback) {
					try {
						updateBinding(false);
					} catch (RemoteException ex) {
						ex.printStackTrace();
					}
				}
			};

	/**
	 * Number of distinct client callbacks currently counted as bound; it is changed only inside
	 * updateBinding under the host's lock.
	 */
	private int bindCount;

	/**
	 * Each method delegates to the host's private method of the same name, which does the work and
	 * logs the caller.
	 */
	private final UpdateServiceInterface.Stub binder = new UpdateServiceInterface.Stub() {
		@Override
		public boolean applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) throws RemoteException {
			return UpdateEngineHost.this.applyPayload(url, offset, size, headerKeyValuePairs);
		}

		// Returns false without reaching the engine and without recording the call, unlike the
		// other methods.
		@Override
		public boolean applyPayloadFd(ParcelFileDescriptor fd, long offset, long size, String[] headerKeyValuePairs) {
			return false;
		}

		@Override
		public boolean bind(ClientCallback callback) throws RemoteException {
			return UpdateEngineHost.this.bind(callback);
		}

		@Override
		public boolean cancel() throws RemoteException {
			return UpdateEngineHost.this.cancel();
		}

		@Override
		public boolean resetStatus() throws RemoteException {
			return UpdateEngineHost.this.resetStatus();
		}

		@Override
		public boolean resume() throws RemoteException {
			return UpdateEngineHost.this.resume();
		}

		@Override
		public boolean suspend() throws RemoteException {
			return UpdateEngineHost.this.suspend();
		}

		@Override
		public boolean unbind(ClientCallback callback) throws RemoteException {
			return UpdateEngineHost.this.unbind(callback);
		}
	};

	private final BaseUpdateEngine engine;

	private final EventPublisher dispatcher = EventPublishers.create();

	/**
	 * Attached to the engine only while bindCount is positive; rather than calling clients here,
	 * it wraps the arguments in an event targeting this host and hands it to the dispatcher.
	 */
	private final IUpdateEngineCallback.Stub engineCallback = new IUpdateEngineCallback.Stub() {
		@Override
		public void onPayloadApplicationComplete(int errorCode) {
			dispatcher.publish(
					EventFactory.payloadComplete(payloadCompleteEvent,
							UpdateEngineHost.this, errorCode));
		}

		@Override
		public void onStatusUpdate(int status, float percent) {
			dispatcher.publish(
					EventFactory.statusUpdate(statusUpdateEvent,
							UpdateEngineHost.this, status, percent));
		}
	};

	/**
	 * SDK 28 or above gets the wrapper with a real unbind, 25 to 27 the one that unbinds by
	 * binding null, anything lower the base wrapper whose methods all return false.
	 */
	UpdateEngineHost() {
		super("update-engine");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			engine = new UpdateEngineV28();
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
			engine = new UpdateEngineV25();
		else
			engine = new BaseUpdateEngine();
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}

	/**
	 * The engine is called before the caller is looked up, so if it throws RemoteException the
	 * call is not recorded and the exception reaches the client.
	 */
	private boolean applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) throws RemoteException {
		boolean success = engine.applyPayload(url, offset, size, headerKeyValuePairs);
		int uid = Binder.getCallingUid();
		int pid = Binder.getCallingPid();
		String processName = Helper.getProcessName(pid);
		ControlHost.recordApiCall(pid, uid, processName, "update-engine", "applyPayload");
		if (DEBUG)
			L.logFormat("ValbeRenService", "%s- applyPayload by %s[%d], url:%s, payload_offset:%s, payload_size:%s, headerKeyValuePairs:%s, result:%b",
					"update-engine", processName, pid, url, offset, size, Arrays.toString(headerKeyValuePairs), success);
		return success;
	}

	/**
	 * Unregistering first tells whether this callback was already present, so binding the same
	 * callback twice replaces its cookie but counts it once: the first bind takes bindCount from 0
	 * to 1 and binds the engine, the second leaves it at 1. Always returns true.
	 */
	private boolean bind(ClientCallback callback) throws RemoteException {
		int pid = Binder.getCallingPid();
		// The cookie travels with the callback and is read back during broadcasts to name the
		// client in logs.
		CallerInfo cookie = new CallerInfo(pid, Binder.getCallingUid(), Helper.getProcessName(pid), 0);
		boolean registered = callbacks.unregister(callback);
		callbacks.register(callback, cookie);
		if (!registered)
			updateBinding(true);
		ControlHost.recordApiCall(cookie.pid, cookie.uid, cookie.processName, "update-engine", "bind");
		if (DEBUG)
			L.logFormat("ValbeRenService", "%s- bind by %s[%d], callback:%s, result:true",
					"update-engine", Helper.getProcessName(pid), pid, callback);
		return true;
	}

	private boolean cancel() throws RemoteException {
		boolean success = engine.cancel();
		int uid = Binder.getCallingUid();
		int pid = Binder.getCallingPid();
		String processName = Helper.getProcessName(pid);
		ControlHost.recordApiCall(pid, uid, processName, "update-engine", "cancel");
		if (DEBUG)
			L.logFormat("ValbeRenService", "%s- cancel by %s[%d], result:%b",
					"update-engine", processName, pid, success);
		return success;
	}

	/**
	 * beginBroadcast returns the client count and the loop walks indexes downward, e.g. 3 clients
	 * give 2, 1, 0. A RemoteException from one client is swallowed so the rest still get the
	 * result. finishBroadcast must follow every beginBroadcast before another broadcast can start.
	 */
	private void notifyPayloadApplicationComplete(int errorCode) {
		int i = callbacks.beginBroadcast();
		while (i > 0) {
			i--;
			CallerInfo cookie = (CallerInfo) callbacks.getBroadcastCookie(i);
			if (DEBUG)
				L.logFormat("ValbeRenService", "%s- onPayloadApplicationComplete for %s[%d], error_code:%s[%d]",
						"update-engine", cookie.processName, cookie.pid, UpdateCodeNames.errorName(errorCode), errorCode);
			try {
				callbacks.getBroadcastItem(i).onPayloadApplicationComplete(errorCode);
			} catch (RemoteException ignore) {

			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * Same broadcast pattern as notifyPayloadApplicationComplete, passing status code and progress
	 * to each client.
	 */
	private void notifyStatusUpdate(int statusCode, float progress) {
		int i = callbacks.beginBroadcast();
		while (i > 0) {
			i--;
			CallerInfo cookie = (CallerInfo) callbacks.getBroadcastCookie(i);
			if (DEBUG)
				L.logFormat("ValbeRenService", "%s- onStatusUpdate for %s[%d], status_code:%s[%d], percentage:%f",
						"update-engine", cookie.processName, cookie.pid, UpdateCodeNames.statusName(statusCode), statusCode, progress);
			try {
				callbacks.getBroadcastItem(i).onStatusUpdate(statusCode, progress);
			} catch (RemoteException ignore) {

			}
		}
		callbacks.finishBroadcast();
	}

	private boolean resetStatus() throws RemoteException {
		boolean success = engine.resetStatus();
		int uid = Binder.getCallingUid();
		int pid = Binder.getCallingPid();
		String processName = Helper.getProcessName(pid);
		ControlHost.recordApiCall(pid, uid, processName, "update-engine", "resetStatus");
		if (DEBUG)
			L.logFormat("ValbeRenService", "%s- resetStatus by %s[%d], result:%b",
					"update-engine", processName, pid, success);
		return success;
	}

	private boolean resume() throws RemoteException {
		boolean success = engine.resume();
		int uid = Binder.getCallingUid();
		int pid = Binder.getCallingPid();
		String processName = Helper.getProcessName(pid);
		ControlHost.recordApiCall(pid, uid, processName, "update-engine", "resume");
		if (DEBUG)
			L.logFormat("ValbeRenService", "%s- resume by %s[%d], result:%b",
					"update-engine", processName, pid, success);
		return success;
	}

	private boolean suspend() throws RemoteException {
		boolean success = engine.suspend();
		int uid = Binder.getCallingUid();
		int pid = Binder.getCallingPid();
		String processName = Helper.getProcessName(pid);
		ControlHost.recordApiCall(pid, uid, processName, "update-engine", "suspend");
		if (DEBUG)
			L.logFormat("ValbeRenService", "%s- suspend by %s[%d], result:%b",
					"update-engine", processName, pid, success);
		return success;
	}

	/**
	 * The count drops only if the callback was actually registered, so unbinding an unknown or
	 * already removed callback leaves the engine binding alone; the result is true either way.
	 */
	private boolean unbind(ClientCallback callback) throws RemoteException {
		if (callbacks.unregister(callback))
			updateBinding(false);
		int uid = Binder.getCallingUid();
		int pid = Binder.getCallingPid();
		String processName = Helper.getProcessName(pid);
		ControlHost.recordApiCall(pid, uid, processName, "update-engine", "unbind");
		if (DEBUG)
			L.logFormat("ValbeRenService", "%s- unbind by %s[%d], callback:%s, result:true",
					"update-engine", processName, pid, callback);
		return true;
	}

	// Binds the engine callback on the first client and unbinds it when the last one leaves
	private void updateBinding(boolean bind) throws RemoteException {
		// Reached from binder threads and from onCallbackDied, so the counter and the engine bind
		// or unbind happen under one lock.
		synchronized (this) {
			if (bind) {
				bindCount++;
				if (bindCount == 1)
					engine.bind(engineCallback);
			} else {
				// The engine is unbound only on the step from 1 to 0. An extra decrement would go
				// negative and is clamped back to zero.
				bindCount--;
				if (bindCount == 0)
					engine.unbind(engineCallback);
				if (bindCount < 0)
					bindCount = 0;
			}
		}
	}

	/**
	 * The service is looked up by name when the wrapper is built. On this base level every method
	 * returns false without using it.
	 */
	private static class BaseUpdateEngine {
		protected final IUpdateEngine engineService =
				IUpdateEngine.Stub.asInterface(
						ServiceManager.getService("android.os.UpdateEngineService"));

		public boolean applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) throws RemoteException {
			return false;
		}

		public boolean bind(IUpdateEngineCallback callback) throws RemoteException {
			return false;
		}

		public boolean cancel() throws RemoteException {
			return false;
		}

		public boolean resetStatus() throws RemoteException {
			return false;
		}

		public boolean resume() throws RemoteException {
			return false;
		}

		public boolean suspend() throws RemoteException {
			return false;
		}

		public boolean unbind(IUpdateEngineCallback callback) throws RemoteException {
			return false;
		}
	}

	/**
	 * Calls whose result is not used report true when the service call returns without throwing;
	 * bind returns the service's own result.
	 */
	private static class UpdateEngineV25 extends BaseUpdateEngine {
		public boolean applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) throws RemoteException {
			engineService.applyPayload(url, offset, size, headerKeyValuePairs);
			return true;
		}

		public boolean bind(IUpdateEngineCallback callback) throws RemoteException {
			return engineService.bind(callback);
		}

		public boolean cancel() throws RemoteException {
			engineService.cancel();
			return true;
		}

		public boolean resetStatus() throws RemoteException {
			engineService.resetStatus();
			return true;
		}

		public boolean resume() throws RemoteException {
			engineService.resume();
			return true;
		}

		public boolean suspend() throws RemoteException {
			engineService.suspend();
			return true;
		}

		/**
		 * Detaches by binding null instead of calling an unbind method, so the passed callback is
		 * ignored.
		 */
		public boolean unbind(IUpdateEngineCallback callback) throws RemoteException {
			return engineService.bind(null);
		}
	}

	/**
	 * Changes only unbind, passing the host's callback to the service's unbind.
	 */
	private static class UpdateEngineV28 extends UpdateEngineV25 {
		public boolean unbind(IUpdateEngineCallback callback) throws RemoteException {
			return engineService.unbind(callback);
		}
	}

	/**
	 * Shared by all hosts; the target is the host that built the event. arg1 holds the boxed
	 * status and arg2 the boxed percent, which are unboxed and handed to notifyStatusUpdate.
	 */
	private static final StatusUpdateMethod statusUpdateEvent = new StatusUpdateMethod(UpdateEngineHost.class, "onStatusUpdate") {
		@Override
		public Object invoke(Object target, MethodArgs args) {
			return apply((UpdateEngineHost) target, (MethodParams) args);
		}

		public Void apply(UpdateEngineHost obj, MethodParams args) {
			obj.notifyStatusUpdate(ValueConverter.unwrapInt((Integer) args.arg1), ValueConverter.unwrapFloat((Float) args.arg2));
			return null;
		}
	};

	/**
	 * Unboxes the error code in arg1 and hands it to notifyPayloadApplicationComplete on the
	 * target host; the result is always null.
	 */
	private static final PayloadCompleteMethod payloadCompleteEvent = new PayloadCompleteMethod(UpdateEngineHost.class, "onPayloadApplicationComplete") {
		@Override
		public Object invoke(Object target, MethodArgs args) {
			return apply((UpdateEngineHost) target, (PayloadCompleteParams) args);
		}

		public Void apply(UpdateEngineHost obj, PayloadCompleteParams args) {
			obj.notifyPayloadApplicationComplete(ValueConverter.unwrapInt((Integer) args.arg1));
			return null;
		}
	};
}
