/*
 * Collects every library callback into per-key queues so a test thread can wait for one specific
 * result. Each callback builds an Object[] that starts with a method name and the result code, or
 * with the sender and send time for upstream messages. The ids and values the tests check follow,
 * and put appends the array to the queue for its key. await takes the oldest entry for a key,
 * blocking up to 30 seconds. Either side may create a key's queue first, so a result that arrives
 * before the test awaits it is kept, and a second result under the same key waits for a second
 * await. No callback keeps resultMsg.
 */
package com.miledor.minerva.appserver;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Listener for every result the library reports; each callback is kept under its request id (the
 * file path for storage, "upstream" for upstream messages) as {method, resultCode, ...}.
 */
public class Recorder implements AppServerRegisterResultListener, MessageListener,
        DeviceGroupListener, MsgTrackingListener, FileStorageListener {

    /**
     * ConcurrentHashMap makes computeIfAbsent atomic, so the callback thread and the awaiting test
     * thread always end up with one shared queue per key.
     */
    private final Map<String, BlockingQueue<Object[]>> mResults = new ConcurrentHashMap<>();

    private void put(String key, Object... args) {
        // The queue is unbounded, so add does not block the calling library thread.
        mResults.computeIfAbsent(key, k -> new LinkedBlockingQueue<>()).add(args);
    }

    public Object[] await(String key) {
        try {
            // poll returns null after 30 seconds with no entry, and assertNotNull turns that into
            // a failure naming the key. The queue stays in the map, so a late result is kept for a
            // later await.
            Object[] result = mResults.computeIfAbsent(key, k -> new LinkedBlockingQueue<>()).poll(30, TimeUnit.SECONDS);
            assertNotNull(result, "no result for " + key);
            return result;
        } catch (InterruptedException e) {
            // An interrupt fails the test as an AssertionError, since await declares no checked
            // exception.
            throw new AssertionError(e);
        }
    }

    public void onRegisterResult(int resultCode, String resultMsg, String serverRegId, String requestId) {
        // The key is the request id the register call returned. Index 2 is serverRegId, which
        // RegistrationTest compares with DataManager's saved id and expects to be null on a
        // refusal.
        put(requestId, "register", resultCode, serverRegId);
    }

    public void onUnregisterResult(int resultCode, String resultMsg, String requestId) {
        put(requestId, "unregister", resultCode);
    }

    public void onSendMulticastMsgResult(int resultCode, String resultMsg, String msgId, String requestId) {
        put(requestId, "multicast", resultCode, msgId);
    }

    public void onSendBroadcastMsgResult(int resultCode, String resultMsg, String msgId, String requestId) {
        put(requestId, "broadcast", resultCode, msgId);
    }

    public void onSendGroupMsgResult(int resultCode, String resultMsg, String msgId, String requestId) {
        put(requestId, "group", resultCode, msgId);
    }

    public void onSendMulticastCustomPushResult(int resultCode, String resultMsg, String msgId, String requestId) {
        put(requestId, "multicastCustomPush", resultCode, msgId);
    }

    public void onSendBroadcastCustomPushResult(int resultCode, String resultMsg, String msgId, String requestId) {
        put(requestId, "broadcastCustomPush", resultCode, msgId);
    }

    public void onSendGroupCustomPushResult(int resultCode, String resultMsg, String msgId, String requestId) {
        put(requestId, "groupCustomPush", resultCode, msgId);
    }

    public void onUpstreamMsgReceived(String sender, long sendTime, String msg) {
        // Upstream messages have no request id, so all of them share the key "upstream". Index 1
        // here is sendTime, not a result code.
        put("upstream", sender, sendTime, msg);
    }

    public void onCreateDeviceGroupResult(int resultCode, String resultMsg, String groupId, String requestId) {
        put(requestId, "create", resultCode, groupId);
    }

    public void onAddDeviceGroupResult(int resultCode, String resultMsg, String groupId, String requestId) {
        put(requestId, "add", resultCode, groupId);
    }

    public void onSubtractDeviceGroupResult(int resultCode, String resultMsg, String groupId, String requestId) {
        put(requestId, "subtract", resultCode, groupId);
    }

    public void onDeleteDeviceGroupResult(int resultCode, String resultMsg, String groupId, String requestId) {
        put(requestId, "delete", resultCode, groupId);
    }

    public void onMsgStatsTrackingResult(int resultCode, String resultMsg,
            ArrayList<Map<String, Object>> msgStats, String requestId) {
        put(requestId, "stats", resultCode, msgStats);
    }

    public void onMsgDevicesTrackingResult(int resultCode, String resultMsg, String msgId, int startIndex,
            int totalDeviceSize, int fetchDeviceSize, ArrayList<String> deviceList, String requestId) {
        // DeviceGroupTrackingTest compares this whole layout: {"devices", code, msgId, startIndex,
        // total, fetched, list}.
        put(requestId, "devices", resultCode, msgId, startIndex, totalDeviceSize, fetchDeviceSize, deviceList);
    }

    public void onMsgDeviceDetailTrackingResult(int resultCode, String resultMsg, String msgId, int startIndex,
            int totalDeviceSize, int fetchDeviceSize, ArrayList<Map<String, Object>> msgDetail, String requestId) {
        put(requestId, "detail", resultCode, msgId, startIndex, totalDeviceSize, fetchDeviceSize, msgDetail);
    }

    public void onBatchMsgDevicesTrackingResult(int resultCode, String resultMsg,
            ArrayList<Map<String, Object>> msgs, String requestId) {
        put(requestId, "batchDevices", resultCode, msgs);
    }

    public void onBatchMsgDeviceDetailTrackingResult(int resultCode, String resultMsg,
            ArrayList<Map<String, Object>> msgs, String requestId) {
        put(requestId, "batchDetail", resultCode, msgs);
    }

    public void onUploadFileResult(int resultCode, String resultMsg, String fileId, Path filePath) {
        // No request id is given for files, so the entry is keyed by the path string, matching the
        // Path the test passed in.
        put(filePath.toString(), "upload", resultCode, fileId);
    }

    public void onDownloadFileResult(int resultCode, String resultMsg, String fileId, Path filePath) {
        put(filePath.toString(), "download", resultCode, fileId);
    }
}
