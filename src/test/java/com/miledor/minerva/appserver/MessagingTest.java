/*
 * Tests the AppServerManager send calls: multicast, broadcast, group and custom pushes, retries,
 * refusals, upstream messages, a large payload and channel recovery. All tests share one
 * registration through StandIn. Most go through accepted, which awaits the Recorder entry for a
 * request id, checks its kind and code 1, and looks up the stub's SentMsg by the returned message
 * id. Tests are not ordered, so each uses its own device ids. Broadcast checks use contains
 * because other tests may already have made devices known.
 */
package com.miledor.minerva.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pushstub.PushServerStub;
import pushstub.PushServerStub.SentMsg;

class MessagingTest {

    /**
     * The drop test waits until the stub holds this many channels and the same number of Timer
     * threads is alive.
     */
    static final int CHANNELS = 500;

    static PushServerStub sStub;
    static AppServerManager sServerMgr = AppServerManager.getInstance();

    @BeforeAll
    static void register() throws Exception {
        sStub = StandIn.register();
    }

    /**
     * Wraps the ids in a new ArrayList, the type passed to the AppServerManager calls here. No ids
     * gives an empty list, which the refusal test uses.
     */
    static ArrayList<String> devices(String... ids) {
        return new ArrayList<>(List.of(ids));
    }

    /**
     * Fails the test unless the group is created with code 1, and returns the group id from index
     * 2.
     */
    static String createGroup(String... deviceIds) {
        Object[] result = StandIn.RECORDER.await(sServerMgr.createDeviceGroup("group", "desc", devices(deviceIds)));
        assertEquals(1, result[1]);
        return (String) result[2];
    }

    /**
     * Awaits the result of a send, checks it is the expected kind and accepted, and returns what
     * the stand-in recorded for the message id it gave.
     */
    static SentMsg accepted(String reqId, String kind) {
        Object[] result = StandIn.RECORDER.await(reqId);
        assertEquals(kind, result[0]);
        assertEquals(1, result[1]);
        return sStub.mMessages.get((String) result[2]);
    }

    @Test
    void multicastGoesToEachListedDevice() {
        SentMsg msg = accepted(sServerMgr.sendMulticastMsg("hello", devices("mc-1", "mc-2"), false, "title", "body"), "multicast");
        assertEquals(List.of("mc-1", "mc-2"), msg.mTargets);
        assertEquals("hello", msg.mData);
    }

    @Test
    void broadcastGoesToEveryKnownDevice() {
        // The multicast first makes bc-1 a known device, so the broadcast that follows must
        // include it.
        accepted(sServerMgr.sendMulticastMsg("first", devices("bc-1")), "multicast");

        SentMsg msg = accepted(sServerMgr.sendBroadcastMsg("to all"), "broadcast");
        assertTrue(msg.mTargets.contains("bc-1"));
    }

    @Test
    void groupMessageGoesToTheGroupsDevices() {
        String grpId = createGroup("gm-1", "gm-2");

        SentMsg msg = accepted(sServerMgr.sendGroupMsg("to group", grpId, true, null, null, "ding"), "group");
        assertEquals(List.of("gm-1", "gm-2"), msg.mTargets);
    }

    @Test
    void customPushesCarryTheirDataToTheirTargets() {
        Map<String, Object> data = Map.of("key", "value");
        String grpId = createGroup("cp-3");

        SentMsg multicast = accepted(sServerMgr.sendMulticastCustomPush(data, devices("cp-1", "cp-2"),
                AppServerManager.MSG_ENCRYPT_SET), "multicastCustomPush");
        SentMsg broadcast = accepted(sServerMgr.sendBroadcastCustomPush(data), "broadcastCustomPush");
        SentMsg group = accepted(sServerMgr.sendGroupCustomPush(data, grpId), "groupCustomPush");

        assertEquals(List.of("cp-1", "cp-2"), multicast.mTargets);
        assertTrue(broadcast.mTargets.containsAll(List.of("cp-1", "cp-2", "cp-3")));
        assertEquals(List.of("cp-3"), group.mTargets);
        assertEquals(data, group.mData);
    }

    @Test
    void retryResendsAHeldCustomPushAndRefusesAnUnknownId() throws Exception {
        // The send is awaited directly. Its msgId is then used both to retry the message and to
        // read the stub's SentMsg.
        Object[] sent = StandIn.RECORDER.await(sServerMgr.sendMulticastCustomPush(Map.of("k", 1), devices("rt-1")));
        SentMsg msg = sStub.mMessages.get((String) sent[2]);

        // retryCustomPush gives nothing to await here, so the test polls the stub. The held
        // message's retry count must reach 1, and the unknown id must appear in mRefusedRetries.
        sServerMgr.retryCustomPush((String) sent[2], 0);
        sServerMgr.retryCustomPush("no-such-msg", 0);

        StandIn.waitFor(() -> msg.mRetries == 1 && sStub.mRefusedRetries.contains("no-such-msg"));
    }

    @Test
    void sendWithoutTargetIsRefused() {
        // An empty device list is refused with RC_BAD_REQUEST.
        Object[] result = StandIn.RECORDER.await(sServerMgr.sendMulticastMsg("nobody", devices()));

        assertEquals(PushServerStub.RC_BAD_REQUEST, result[1]);
    }

    @Test
    void upstreamMessageReachesTheListenerAndIsAnswered() throws Exception {
        // Counting replies first lets the new reply be found at that index, whatever earlier tests
        // added.
        int replies = sStub.mUpstreamReplies.size();
        // Posts the upstream message straight to the stub's gate port. The test then expects the
        // Recorder to hold it under "upstream" as {sender, sendTime, msg}.
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:" + sStub.getGatePort() + "/upstream"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"sender\":\"up-1\",\"msg\":\"hi\"}")).build();
        assertEquals(200, HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).statusCode());

        Object[] received = StandIn.RECORDER.await("upstream");
        assertEquals("up-1", received[0]);
        assertEquals("hi", received[2]);
        StandIn.waitFor(() -> sStub.mUpstreamReplies.size() > replies);
        // The library's answer to the upstream message is recorded by the stub with rc 1.
        assertEquals(1, sStub.mUpstreamReplies.get(replies).get("rc"));
    }

    @Test
    void aLargeMessageArrivesWhole() {
        // 8 * 1024 * 1024 = 8,388,608 characters, which must arrive unchanged.
        String data = "x".repeat(8 * 1024 * 1024);

        assertEquals(data, accepted(sServerMgr.sendMulticastMsg(data, devices("big-1")), "multicast").mData);
    }

    @Test
    void channelsComeBackAfterTheServerDropsThemAndASendWaitsForThem() throws Exception {
        // Waits for the full set of channels first, so the drop affects all of them.
        StandIn.waitFor(() -> sStub.mChannels.size() == CHANNELS && StandIn.timerThreads() == CHANNELS);
        // DataSender is the library thread whose CPU time is measured while the send waits.
        Thread sender = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("DataSender")).findFirst().get();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();

        sStub.dropChannels();
        // The sleep lets the drop take effect before the CPU baseline is read. The send that
        // follows then has to wait for channels to return.
        Thread.sleep(300);
        long cpuTime = threads.getThreadCpuTime(sender.getId());
        accepted(sServerMgr.sendMulticastMsg("after drop", devices("dr-1")), "multicast");

        // DataSender must use less than 200,000,000 ns (0.2 s) of CPU during that wait, so waiting
        // must not busy-loop.
        assertTrue(threads.getThreadCpuTime(sender.getId()) - cpuTime < 200_000_000L);
        // Every channel and every keep-alive Timer thread must come back afterwards.
        StandIn.waitFor(() -> sStub.mChannels.size() == CHANNELS && StandIn.timerThreads() == CHANNELS);
    }
}
