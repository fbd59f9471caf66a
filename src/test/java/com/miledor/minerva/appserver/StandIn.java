package com.miledor.minerva.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import pushstub.PushServerStub;

/**
 * One server stand-in for the whole test run, and the app server registered with it once; a
 * test that unregisters sets mRegistered back to false.
 */
public final class StandIn {

    public static final String SERVICE_ID = "svc-test";
    public static final Recorder RECORDER = new Recorder();

    public static PushServerStub sStub;
    public static boolean sRegistered;

    public static synchronized PushServerStub start() throws Exception {
        if (sStub == null) {
            sStub = new PushServerStub(0, 0);
            sStub.start();
        }
        AppServerManager serverMgr = AppServerManager.getInstance();
        // Listeners are set again on every call, since building a ServerView replaces the register
        // listener.
        serverMgr.setRegisterResultListener(RECORDER);
        serverMgr.setMsgListener(RECORDER);
        serverMgr.setDeviceGroupListener(RECORDER);
        serverMgr.setMsgTrackingListener(RECORDER);
        serverMgr.setFileStorageListener(RECORDER);
        return sStub;
    }

    public static synchronized PushServerStub register() throws Exception {
        start();
        // Registers at most once per run, unless a test resets sRegistered.
        if (!sRegistered) {
            String reqId = AppServerManager.getInstance().registerAppServer(SERVICE_ID, "test server",
                    "localhost", sStub.getGatePort());
            assertEquals(1, RECORDER.await(reqId)[1]);
            sRegistered = true;
        }
        return sStub;
    }

    /**
     * The live java.util.Timer threads; in the library only the channels' keep-alive senders use
     * one.
     */
    public static long timerThreads() {
        // Matches by name, so any other java.util.Timer in the JVM is counted too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 tries, 100 ms apart: about 30 s, the same as Recorder's await timeout.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met in 30 s");
    }
}
