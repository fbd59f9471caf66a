/*
 * Batch per-device detail request with code 11337, built empty and filled through setters. Its
 * fields match BatchMsgDevicesReq, and only the code and the reply event differ.
 */
package com.miledor.minerva.appserver.protocol.cs.server.tracking;

import com.miledor.minerva.appserver.protocol.Request;

import java.util.ArrayList;

/**
 * 여러 메시지의 디바이스별 상태 요청. 결과는 AsyncResBatchMsgDeviceDetail로 온다.
 */
public class BatchMsgDeviceDetailReq extends Request {

    public static final String JSON_KEY_SERVICE_ID = "sId";
    public static final String JSON_KEY_SERVER_REG_ID = "sRId";
    public static final String JSON_KEY_MSG_IDS = "mIds";
    public static final String JSON_KEY_MSG_STATE = "ms";

    public BatchMsgDeviceDetailReq() {
        super(11337);
    }

    @Override
    public String describe() {
        return "[batch 메시지 디바이스 상세 요청] serviceId:" + mParams.get(JSON_KEY_SERVICE_ID);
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
     * One state code is sent for the whole id list; unlike MsgDetailReq there is no device type or
     * paging field.
     */
    public void setMsgState(int msgState) {
        mParams.put(JSON_KEY_MSG_STATE, msgState);
    }
}
