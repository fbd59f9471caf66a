/*
 * Tests the registration life cycle in a fixed order: register, refusal of an empty service id,
 * restart from saved data in a separate process, then unregister. The order matters because the
 * restart needs the registration saved on disk. The last test leaves the app server unregistered
 * and clears StandIn.sRegistered. State is shared with other classes through StandIn's
 * PushServerStub and DataManager, so a later StandIn.register call registers again.
 */
package com.miledor.minerva.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miledor.minerva.appserver.data.DataManager;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;

import pushstub.PushServerStub;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegistrationTest {

    @Test
    @Order(1)
    void registerSavesTheRegistrationAndSetsUpChannels() throws Exception {
        PushServerStub stub = StandIn.start();
        // If another class already registered, this unregisters first and waits for the stub to
        // have no channels, so this test sees a fresh registration.
        if (StandIn.sRegistered) {
            AppServerManager.getInstance().unregisterAppServer(StandIn.SERVICE_ID, DataManager.getInstance().getAppServerRegId());
            StandIn.waitFor(() -> stub.mChannels.isEmpty());
            StandIn.sRegistered = false;
        }
        String reqId = AppServerManager.getInstance().registerAppServer(StandIn.SERVICE_ID, "reg test",
                "localhost", stub.getGatePort());

        Object[] result = StandIn.RECORDER.await(reqId);
        assertEquals(1, result[1]);
        StandIn.sRegistered = true;
        DataManager dataMgr = DataManager.getInstance();
        // result[2] is the serverRegId. It must match what DataManager keeps, and the stub must
        // map it to the service id.
        assertEquals(result[2], dataMgr.getAppServerRegId());
        assertEquals(stub.getChannelUrl(), dataMgr.getChannelUrl());
        assertEquals(StandIn.SERVICE_ID, stub.mRegistrations.get(result[2]));
        // The properties file under data/ must hold both the channel URL and the reg id; the
        // restart test's new process depends on that saved state.
        String saved = Files.readString(Path.of("data", DataManager.PROPERTY_FILE));
        assertTrue(saved.contains(stub.getChannelUrl()) && saved.contains((String) result[2]));

        // Channels come up after the register result arrives, so the test polls for at least one
        // channel and one keep-alive.
        StandIn.waitFor(() -> stub.mChannels.size() > 0 && stub.mKeepAlives.get() > 0);
    }

    @Test
    @Order(2)
    void emptyServiceIdIsRefusedAndChangesNothing() throws Exception {
        PushServerStub stub = StandIn.register();
        String regId = DataManager.getInstance().getAppServerRegId();

        // With an empty service id, the reply must carry RC_BAD_REQUEST and a null reg id, and the
        // saved reg id must stay the previous one.
        String reqId = AppServerManager.getInstance().registerAppServer("", "refused", "localhost", stub.getGatePort());

        Object[] result = StandIn.RECORDER.await(reqId);
        assertEquals(PushServerStub.RC_BAD_REQUEST, result[1]);
        assertNull(result[2]);
        assertEquals(regId, DataManager.getInstance().getAppServerRegId());
    }

    @Test
    @Order(3)
    void initAppServerInANewProcessSetsUpTheSavedChannels() throws Exception {
        PushServerStub stub = StandIn.register();
        int channels = stub.mChannels.size();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();

        // Starts ServerView with no arguments in a child JVM on the same class path, so it takes
        // the initAppServer branch using the saved data. Success means the stub holds more
        // channels than before.
        Process serverView = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "test.ServerView")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            StandIn.waitFor(() -> stub.mChannels.size() > channels);
        } finally {
            // destroy runs even when the wait fails, so the child process does not outlive the
            // test.
            serverView.destroy();
        }
    }

    @Test
    @Order(4)
    void unregisterReleasesTheChannels() throws Exception {
        PushServerStub stub = StandIn.register();
        DataManager dataMgr = DataManager.getInstance();
        String regId = dataMgr.getAppServerRegId();

        String reqId = AppServerManager.getInstance().unregisterAppServer(StandIn.SERVICE_ID, regId);

        assertEquals(1, StandIn.RECORDER.await(reqId)[1]);
        StandIn.sRegistered = false;
        assertNull(stub.mRegistrations.get(regId));
        assertNull(dataMgr.getChannelUrl());
        // Unregistering must also end every keep-alive Timer thread, not only empty the stub's
        // channels.
        StandIn.waitFor(() -> stub.mChannels.isEmpty() && StandIn.timerThreads() == 0);
    }
}
