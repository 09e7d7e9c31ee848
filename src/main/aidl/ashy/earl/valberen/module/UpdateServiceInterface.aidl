package ashy.earl.valberen.module;

import android.os.ParcelFileDescriptor;
import ashy.earl.valberen.module.ClientCallback;

interface UpdateServiceInterface {
    boolean applyPayload(String url, long offset, long size, in String[] headerKeyValuePairs);

    boolean applyPayloadFd(in ParcelFileDescriptor fd, long offset, long size,
            in String[] headerKeyValuePairs);

    boolean bind(ClientCallback callback);

    boolean cancel();

    boolean resetStatus();

    boolean resume();

    boolean suspend();

    boolean unbind(ClientCallback callback);
}
