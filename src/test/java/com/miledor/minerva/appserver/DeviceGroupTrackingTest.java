/*
 * Tests device groups and message tracking against the PushServerStub that StandIn registers once.
 * Before any test, registerAndSend sends one custom push to tr-1, tr-2 and tr-3 and keeps its
 * message id, and every tracking test queries that message. Each call's request id goes to the
 * shared Recorder, whose await blocks until the matching callback arrives; result additionally
 * requires code 1. Replies are compared with the stub's own mGroups and mMessages maps.
 */
package com.miledor.minerva.appserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pushstub.PushServerStub;

class DeviceGroupTrackingTest {

    static PushServerStub sStub;
    static AppServerManager sServerMgr = AppServerManager.getInstance();
    static String sMsgId;

    @BeforeAll
    static void registerAndSend() throws Exception {
        sStub = StandIn.register();
        Object[] sent = StandIn.RECORDER.await(sServerMgr.sendMulticastCustomPush(Map.of("k", "v"),
                MessagingTest.devices("tr-1", "tr-2", "tr-3")));
        // Index 2 of the Recorder entry {method, resultCode, msgId} is the id the tracking tests
        // query.
        sMsgId = (String) sent[2];
    }

    /**
     * Asserting code 1 here makes a failed call stop the test at once rather than at a later cast;
     * the whole recorded entry is returned for index lookups.
     */
    static Object[] result(String reqId) {
        Object[] result = StandIn.RECORDER.await(reqId);
        assertEquals(1, result[1]);
        return result;
    }

    @Test
    void groupLifeCycle() {
        // Index 2 of the create entry is the new group id, and add must report that same id back.
        String grpId = (String) result(sServerMgr.createDeviceGroup("life", "cycle", MessagingTest.devices("lc-1", "lc-2")))[2];
        assertEquals(grpId, result(sServerMgr.addDeviceGroup(grpId, MessagingTest.devices("lc-3")))[2]);
        result(sServerMgr.subtractDeviceGroup(grpId, MessagingTest.devices("lc-1")));
        // After adding lc-3 and subtracting lc-1 the group holds lc-2 then lc-3. Copying into an
        // ArrayList lets List.equals compare them whatever collection the stub keeps.
        assertEquals(List.of("lc-2", "lc-3"), new ArrayList<>(sStub.mGroups.get(grpId)));

        Object[] sent = result(sServerMgr.sendGroupMsg("to group", grpId));
        assertEquals(List.of("lc-2", "lc-3"), sStub.mMessages.get((String) sent[2]).mTargets);

        result(sServerMgr.deleteDeviceGroup(grpId));
        assertEquals(null, sStub.mGroups.get(grpId));
    }

    @Test
    void unknownGroupIsRefused() {
        // await is used directly instead of result because a refusal is expected: RC_NOT_FOUND
        // rather than 1.
        Object[] result = StandIn.RECORDER.await(sServerMgr.addDeviceGroup("no-such-group", MessagingTest.devices("x")));
        assertEquals(PushServerStub.RC_NOT_FOUND, result[1]);

        result = StandIn.RECORDER.await(sServerMgr.sendGroupMsg("nobody", "no-such-group"));
        assertEquals(PushServerStub.RC_NOT_FOUND, result[1]);
    }

    @Test
    void statsCountTheTargets() {
        Object[] result = result(sServerMgr.msgStatsTracking(MessagingTest.devices(sMsgId)));

        List<Map<String, Object>> stats = (List<Map<String, Object>>) result[2];
        // The single stats map for the three-target message has tc 3, sc 3 and rtc 0.
        assertEquals(Map.of("mId", sMsgId, "tc", 3, "sc", 3, "rtc", 0), stats.get(0));
    }

    @Test
    void devicesArePaged() {
        Object[] result = result(sServerMgr.msgDevicesTracking(sMsgId, 0, 0, 1, 5));

        // The reply reports start index 1, total 3 and fetched 2: of the three devices, those from
        // the second on, tr-2 and tr-3.
        assertEquals(List.of("devices", 1, sMsgId, 1, 3, 2, List.of("tr-2", "tr-3")), List.of(result));
    }

    @Test
    void detailGivesEachDevicesState() {
        // In the detail entry, index 4 is the total device count and index 6 the list of
        // per-device maps. The first map is tr-1, in STATE_SENT, with dt equal to the stub's send
        // time.
        Object[] result = result(sServerMgr.msgDeviceDetailTracking(sMsgId, 0, 0, 0, 1));

        assertEquals(3, result[4]);
        Map<String, Object> device = ((List<Map<String, Object>>) result[6]).get(0);
        assertEquals("tr-1", device.get("dRId"));
        assertEquals(PushServerStub.STATE_SENT, device.get("ms"));
        assertEquals(sStub.mMessages.get(sMsgId).mSendTime, device.get("dt"));
    }

    @Test
    void unknownMessageIsRefused() {
        Object[] result = StandIn.RECORDER.await(sServerMgr.msgDevicesTracking("no-such-msg", 0, 0, 0, 10));

        assertEquals(PushServerStub.RC_NOT_FOUND, result[1]);
    }

    @Test
    void batchFormsListEachMessage() {
        // Both batch forms take a list of message ids, built here with devices().
        Object[] devices = result(sServerMgr.batchMsgDevicesTracking(MessagingTest.devices(sMsgId), 0));
        Object[] detail = result(sServerMgr.batchMsgDeviceDetailTracking(MessagingTest.devices(sMsgId), 0));

        assertEquals(List.of(Map.of("mId", sMsgId, "dl", List.of("tr-1", "tr-2", "tr-3"))), devices[2]);
        Map<String, Object> msg = ((List<Map<String, Object>>) detail[2]).get(0);
        assertEquals(3, ((List<?>) msg.get("dl")).size());
        assertEquals(0, ((List<Map<String, Object>>) msg.get("dl")).get(2).get("ems"));
    }
}
