// Stand-in for update_engine, the device daemon behind android.os.IUpdateEngine that
// ServiceManager serves as "android.os.UpdateEngineService" on a device and that this machine
// lacks. A java.lang.reflect.Proxy implements android-all's IUpdateEngine. It keeps the one bound
// IUpdateEngineCallback and reports through it with android.os.UpdateEngine's codes: applyPayload
// reads the payload of a file:// URL and completes with SUCCESS when the file holds offset + size
// bytes, or with an error code; cancel, suspend, resume and resetStatus report the status they
// leave.
package standin;

import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.RemoteException;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class UpdateEngineStandIn implements InvocationHandler {

    private static UpdateEngineStandIn sInstance;

    private final IUpdateEngine engine = (IUpdateEngine) Proxy.newProxyInstance(
            IUpdateEngine.class.getClassLoader(), new Class<?>[] {IUpdateEngine.class}, this);
    private IUpdateEngineCallback callback;
    private int status = UpdateStatusConstants.IDLE;
    private float progress;

    private UpdateEngineStandIn() {
    }

    // Serves the one stand-in as "android.os.UpdateEngineService"; call before the modules are
    // built
    public static synchronized UpdateEngineStandIn register() {
        if (sInstance == null) {
            sInstance = new UpdateEngineStandIn();
        }
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService",
                IUpdateEngine.class, sInstance.engine);
        return sInstance;
    }

    public synchronized boolean isBound() {
        return callback != null;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "bind":
                callback = (IUpdateEngineCallback) args[0];
                return true;
            case "unbind":
                if (callback == args[0]) {
                    callback = null;
                }
                return true;
            case "applyPayload":
                int error = download((String) args[0], (Long) args[1], (Long) args[2]);
                if (error == ErrorCodeConstants.SUCCESS) {
                    report(UpdateStatusConstants.VERIFYING, 1f);
                    report(UpdateStatusConstants.FINALIZING, 1f);
                    report(UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
                } else {
                    report(UpdateStatusConstants.IDLE, 0f);
                }
                if (callback != null) {
                    callback.onPayloadApplicationComplete(error);
                }
                return null;
            case "cancel":
            case "resetStatus":
                report(UpdateStatusConstants.IDLE, 0f);
                return null;
            case "suspend":
            case "resume":
                report(status, progress);
                return null;
            default:
                throw new UnsupportedOperationException(method.toString());
        }
    }

    // Reads size bytes of the payload from offset, reporting the download's progress
    private int download(String url, long offset, long size) throws RemoteException {
        if (!url.startsWith("file://")) {
            return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
        report(UpdateStatusConstants.DOWNLOADING, 0f);
        try (RandomAccessFile payload = new RandomAccessFile(url.substring(7), "r")) {
            if (payload.length() < offset + size) {
                return ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
            }
            payload.seek(offset);
            byte[] buffer = new byte[64 * 1024];
            for (long read = 0; read < size; ) {
                read += payload.read(buffer, 0, (int) Math.min(buffer.length, size - read));
                report(UpdateStatusConstants.DOWNLOADING, (float) read / size);
            }
            return ErrorCodeConstants.SUCCESS;
        } catch (IOException e) {
            return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
    }

    private void report(int newStatus, float newProgress) throws RemoteException {
        status = newStatus;
        progress = newProgress;
        if (callback != null) {
            callback.onStatusUpdate(status, progress);
        }
    }
}
