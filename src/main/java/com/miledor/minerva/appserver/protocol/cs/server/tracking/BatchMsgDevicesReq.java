/*
 * Batch device list request with code 11336, built empty and filled through setters; it takes
 * several message ids at once, where MsgDevicesReq takes one.
 */
package com.miledor.minerva.appserver.protocol.cs.server.tracking;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.ArrayList;

/**
 * 여러 메시지의 대상 디바이스 목록 요청. 결과는 AsyncResBatchMsgDevices로 온다.
 */
public class BatchMsgDevicesReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_MSG_IDS = "mIds";
    public static final String JSON_KEY_MSG_STATE = "ms";

    public BatchMsgDevicesReq() {
        super(11336);
    }

    @Override
    public String describe() {
        return "[batch 메시지 디바이스 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
    }

    public void setServiceId(String serviceId) {
        mParams.put(JSON_KEY_SERVICE_ID, serviceId);
    }

    public void setServerRegId(String serverRegId) {
        mParams.put(JSON_KEY_SERVER_REG_ID, serverRegId);
    }

    public void setMsgIds(ArrayList<String> msgIds) {
        mParams.put(JSON_KEY_MSG_IDS, msgIds);
    }

    /**
     * One ms value is sent for the whole id list; the batch form has no device type, start index
     * or fetch size.
     */
    public void setMsgState(int msgState) {
        mParams.put(JSON_KEY_MSG_STATE, msgState);
    }
}
