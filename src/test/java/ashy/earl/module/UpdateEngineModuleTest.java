package ashy.earl.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;

import ashy.earl.valberen.module.ClientCallback;
import ashy.earl.valberen.module.UpdateServiceInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.UpdateEngineStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdateEngineModuleTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private UpdateServiceInterface updateEngine;

    @Before
    public void setUp() {
        updateEngine = UpdateServiceInterface.Stub.asInterface(Modules.binder("update-engine"));
    }

    /**
     * Keeps status codes and completion codes in arrival order and drops the percent, so the tests
     * check sequences of states, not progress.
     */
    private static class Client extends ClientCallback.Stub {
        final List<Integer> statuses = new ArrayList<>();
        final List<Integer> completions = new ArrayList<>();

        @Override
        public void onStatusUpdate(int status, float percent) {
            statuses.add(status);
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            completions.add(errorCode);
        }
    }

    private String payloadUrl(int bytes) throws Exception {
        File payload = folder.newFile();
        Files.write(payload.toPath(), new byte[bytes]);
        return "file://" + payload.getAbsolutePath();
    }

    private static void runLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applyingAPayloadReachesEveryBoundClient() throws Exception {
        Client first = new Client();
        Client second = new Client();
        updateEngine.bind(first);
        updateEngine.bind(second);
        try {
            // 300 bytes on disk against offset 100 plus size 200 is exactly enough, so all 200
            // bytes fit one read of the engine's 64 KiB buffer and the payload completes with
            // SUCCESS.
            assertTrue(updateEngine.applyPayload(payloadUrl(300), 100, 200, new String[0]));
            // The engine has already reported, so this shows the module holds reports for its
            // clients until the main looper runs.
            assertTrue(first.completions.isEmpty());
            runLooper();

            // Between the first DOWNLOADING and the last UPDATED_NEED_REBOOT come DOWNLOADING at
            // 1.0, VERIFYING and FINALIZING, which are left unchecked.
            for (Client client : Arrays.asList(first, second)) {
                assertEquals(UpdateStatusConstants.DOWNLOADING, (int) client.statuses.get(0));
                assertEquals(UpdateStatusConstants.UPDATED_NEED_REBOOT,
                        (int) client.statuses.get(client.statuses.size() - 1));
                assertEquals(Arrays.asList(ErrorCodeConstants.SUCCESS), client.completions);
            }
        } finally {
            updateEngine.unbind(first);
            updateEngine.unbind(second);
        }
    }

    @Test
    public void badPayloadUrlsCompleteWithAnError() throws Exception {
        Client client = new Client();
        updateEngine.bind(client);
        try {
            // A missing file makes RandomAccessFile throw, which the engine maps to
            // DOWNLOAD_TRANSFER_ERROR; the return values are not checked.
            updateEngine.applyPayload("file://" + folder.getRoot() + "/missing", 0, 10, null);
            // A 10-byte file cannot hold offset 0 plus size 11, so this completes with
            // PAYLOAD_SIZE_MISMATCH_ERROR, second in the list as it was called second.
            updateEngine.applyPayload(payloadUrl(10), 0, 11, null);
            runLooper();

            assertEquals(Arrays.asList(ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR,
                    ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR), client.completions);
        } finally {
            updateEngine.unbind(client);
        }
    }

    @Test
    public void controlCallsReachTheEngine() throws Exception {
        Client client = new Client();
        updateEngine.bind(client);
        try {
            assertTrue(updateEngine.cancel());
            assertTrue(updateEngine.suspend());
            assertTrue(updateEngine.resume());
            assertTrue(updateEngine.resetStatus());
            runLooper();

            // cancel and resetStatus report IDLE, suspend and resume repeat the current status,
            // one report each, so four calls give four statuses.
            assertEquals(4, client.statuses.size());
        } finally {
            updateEngine.unbind(client);
        }
    }

    @Test
    public void theEngineIsBoundWithTheFirstClientAndUnboundWithTheLast() throws Exception {
        UpdateEngineStandIn engine = UpdateEngineStandIn.register();
        Client first = new Client();
        Client second = new Client();

        assertTrue(updateEngine.bind(first));
        assertTrue(engine.isBound());
        updateEngine.bind(second);
        assertTrue(updateEngine.unbind(first));
        // Unbinding first again must not unbind the engine while second is still bound; its result
        // is not checked.
        updateEngine.unbind(first);
        assertTrue(engine.isBound());
        updateEngine.resetStatus();
        runLooper();
        assertTrue(first.statuses.isEmpty());
        assertEquals(1, second.statuses.size());

        updateEngine.unbind(second);
        // With the last client gone the engine has no callback, so the next resetStatus reaches no
        // one and second keeps its one status.
        assertFalse(engine.isBound());
        updateEngine.resetStatus();
        runLooper();
        assertEquals(1, second.statuses.size());
    }

    @Test
    public void applyPayloadFdIsNotSupported() throws Exception {
        // The fd form is refused even with null arguments, so no payload is needed.
        assertFalse(updateEngine.applyPayloadFd(null, 0, 0, null));
    }
}
